/*
 * Builds EventRecords from a key, request id, properties and type and hands them to the
 * StorageService picked by repository type in the constructor. Keyed entry reads, writes, removals
 * and clears are forwarded to that same service unchanged.
 */
package cn.fennoza.ads.android;

import java.util.Hashtable;

final class EventReporterBase
{
  private StorageService storage;
  
  public EventReporterBase(int repositoryType)
  {
    if (storage == null) {
      storage = StorageService.getInstance(repositoryType);
    }
  }
  
  protected final void enqueueRequest(String repoKey, String requestId, Hashtable props, int requestType)
  {
	  EventRecord record = new EventRecord();
	  record.setProperties(props);
	  record.setType(requestType);
	  record.setKeys(repoKey, requestId);
	  storage.addRecord(record);
  }
  
  protected final void logPayload(EventPayload payload)
  {
    // Goes to a static EventRecord method and does not touch this instance's storage.
    EventRecord.applyPayload(payload);
  }
  
  protected final void setEntryValue(String repoKey, int count)
  {
    storage.setEntryValue(repoKey, count);
  }
  
  protected final String getEntryValue(String repoKey, String defaultValue)
  {
    return storage.getEntryValue(repoKey, defaultValue);
  }
  
  protected final void removeEntry(String repoKey)
  {
    storage.removeEntry(repoKey);
  }
  
  protected final void clearEntry(String repoKey)
  {
    storage.clearEntry(repoKey);
  }
}
