/*
 * Writes to a file as FileOutputStream does, but makes close idempotent: the first successful
 * close releases the file and later calls do nothing.
 */
package cn.fennoza.ads.android;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class CloseOnceFileStream extends FileOutputStream
{
  private boolean closed;
  
  public CloseOnceFileStream(FileStore store, String path, boolean append)
    throws FileNotFoundException
  {
    super(path, append);
    init();
  }
  
  public CloseOnceFileStream(FileStore store, String path)
    throws FileNotFoundException
  {
    super(path);
    init();
  }
  
  public CloseOnceFileStream(FileStore store, FileDescriptor fileDescriptor)
  {
    super(fileDescriptor);
    init();
  }
  
  public CloseOnceFileStream(FileStore store, File file)
    throws FileNotFoundException
  {
    super(file);
    init();
  }
  
  public final void close()
    throws IOException
  {
    if (!closed)
    {
      // closed is set only after super.close returns, so a close that throws leaves it false and a
      // later call tries again.
      super.close();
      closed = true;
    }
  }
  
  public final void init()
  {
    closed = false;
  }
}
