/*
 * Builds the query-string URLs for ad, cid and uid requests from device, network and user-profile
 * values held on one shared instance. Setters store what callers collect; several getters work out
 * a value on first use and cache it; each build method then passes every value through
 * appendParam, which URL-encodes it or leaves it out. Identity values are stored Base64-encoded.
 * buildCs3Url moves a static host index forward on each call, and buildCs3PacUrl reuses the host
 * that call last picked, so the two share that state.
 */
package cn.fennoza.ads.android;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds one set of request values per process through getInstance; every build method reads the
 * same fields, so a value set once appears in every later URL.
 */
class AdRequestBuilder {
	private String version = null;
	
	/**
	 * buildPcUrl picks one of these by the caller's index; buildCs3Url walks through them in turn.
	 */
	private static String[] hosts = {"http://srv1.example/","http://srv2.example/","http://srv3.example/"};
	/**
	 * Static rotation state shared by buildCs3Url and buildCs3PacUrl; hostIndex is the slot the
	 * next buildCs3Url call will use, and currentHost is the host it used last, starting as
	 * hosts[0].
	 */
	private static int hostIndex = 0;
	private static String currentHost = hosts[hostIndex];

	private String cid = null;
	private String uid;
	private String wifiMac;
	private String aid;
	private String deviceId;
	private String dpi;
	private String signature;
	private String deviceModel = null;
	private String cpuInfo;
	private String ramInfo;
	private String romInfo;
	private String networkType;
	private String country;
	private String mcc;
	private String mnc;
	private String lac;
	private String cellId;
	private String lon;
	private String lat;
	private String lha;
	private String alt;
	private String lsp;
	private String sar;
	private String smf;
	private String son;
	private String sge;
	private String slt;
	private String spe;
	private String spy;
	private String sgy;
	private String sla;
	private String srv;
	private String vib;
	private String amr;
	private String cameraFlag;
	private String osFlag;
	private String osVersion;
	private String userAgent;
	private String language;
	private String timeZone;
	private String rootState;
	private String apn;
	private String av;
	private String fr;
	private String freeMemory;
	private String keyword;
	private String gender;
	private String age;
	private String birthday;
	private String favorite;
	private String catalog;
	private String postCode;
	private String workStatus;
	/**
	 * -1 means not yet checked, 1 means all checks passed, 0 means one failed.
	 */
	private int permissionState = -1; // permission state

	private static AdRequestBuilder instance = null;

	final void setCid(String cid) {
		this.cid = cid;
	}

	/**
	 * Lazily creates the single instance; synchronized so that two first calls at the same time
	 * cannot create two instances.
	 */
	static synchronized AdRequestBuilder getInstance() {
		if (instance == null) {
			instance = new AdRequestBuilder();
		}
		return instance;
	}

	/**
	 * First non-null value wins: a null argument is ignored and a stored value is never replaced.
	 * The stored form is Base64 with character pairs swapped.
	 */
	final void setAid(String aid) {
		if (this.aid != null || aid == null) {
			return;
		}
		this.aid = encodeValue(aid, true);
	}

	final String getAid() {

		return this.aid;
	}

	private String getVersion() {
		if (null == version)
		{
			version = "3.0.10.0311";
		}
		return version;
	}

	/**
	 * Same first-non-null-wins rule as the identity setters, but dpi is stored as given, with no
	 * Base64 step.
	 */
	final void setDpi(String dpi) {
		if (dpi == null)
			return;
		if (this.dpi == null)
			this.dpi = dpi;
	}

	final String getDpi() {
		return this.dpi;
	}

	/**
	 * First non-null uid wins and is stored through encodeValue with the pair swap, the same as
	 * aid, wifiMac and deviceId.
	 */
	final void setUid(String uid) {
		if (uid == null || this.uid != null) {
			return;
		}
		this.uid = encodeValue(uid, true);
	}

	final String getUid() {
		return this.uid;
	}

	final void setWifiMac(String wifiMac) {
		if (wifiMac == null || this.wifiMac != null) {
			return;
		}
		this.wifiMac = encodeValue(wifiMac, true);
	}

	final String getWifiMac() {
		return this.wifiMac;
	}

	final String getTma() {
		return null;
	}

	final void setDeviceId(String deviceId) {
		if (deviceId == null || this.deviceId != null) {
			return;
		}
		this.deviceId = encodeValue(deviceId, true);
	}

	final String getDeviceId() {
		return this.deviceId;
	}

	/*
	 * in simulator virtual device environment, return 0; otherwise return 1
	 */
	private static int detectEmulator() {
		// Any one match is enough to count as an emulator. The brand test needs both BRAND and
		// DEVICE to start with "generic". Nothing is cached, so each build method runs these
		// checks again.
		boolean buildFingerPrint = Build.FINGERPRINT
				.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown");
		boolean buildModel = (Build.MODEL.contains("google_sdk") ||
		Build.MODEL.contains("Emulator") ||
		Build.MODEL.contains("Android SDK built for x86"));
		boolean buildBrand = Build.BRAND.startsWith("generic")
				&& Build.DEVICE.startsWith("generic");
		boolean buildProduct = "google_sdk".equals(Build.PRODUCT);
		if (buildFingerPrint || buildModel || buildBrand || buildProduct) {
			return 0;
		}
		return 1;
	}

	final void reserved(String deviceId) {
	}

	final String getCountry() {
		return this.country;
	}

	/**
	 * Unlike the other identity values, the signature is Base64-encoded without the pair swap and
	 * then passed through AdUtils.encodeWithKey with the key from SMAdManager. The first non-null
	 * value wins.
	 */
	final void setSignature(String signature) {
		if (this.signature != null || signature == null) {
			return;
		}
		signature = encodeValue(signature, false);
		signature = AdUtils.encodeWithKey(signature, SMAdManager.getEncodeKey());
		this.signature = signature;
	}

	final String getSignature() {
		return this.signature;
	}

	final String getDeviceModel() {
		if (this.deviceModel == null) {
			// Built on first use from the brand and model joined by one space, then cached.
			this.deviceModel = Build.BRAND + " " + Build.MODEL;
		}
		return this.deviceModel;
	}

	final void setCpuInfo(String cpuInfo) {
		if (this.cpuInfo == null && null != cpuInfo) {
			this.cpuInfo = cpuInfo;
		}
	}

	final String getCpuInfo() {
		return this.cpuInfo;
	}

	final void setRamInfo(String ramInfo) {
		if (this.ramInfo == null && null != ramInfo) {
			this.ramInfo = ramInfo;
		}
	}

	final String getRamInfo() {
		return this.ramInfo;
	}

	private String getRomSize() {
		if (this.romInfo == null) {
			// Integer division, so any remainder is dropped before the value is cached as a
			// string.
			this.romInfo = String.valueOf(AdUtils.getTotalDiskSize() / 1024);
		}
		return this.romInfo;
	}

	final void setNetworkType(String networkType) {
		if (this.networkType == null && null != networkType) {
			this.networkType = networkType;
		}
	}

	final String getNetworkType() {
		return this.networkType;
	}

	/**
	 * The cell and location setters below simply overwrite: null clears the value, and the last
	 * call wins.
	 */
	final void setMcc(String mcc) {
		this.mcc = mcc;
	}

	final String getMcc() {
		return this.mcc;
	}

	final void setMnc(String mnc) {
		this.mnc = mnc;
	}

	final String getMnc() {
		return this.mnc;
	}

	final void setLac(String lac) {
		this.lac = lac;
	}

	final String getLac() {
		return this.lac;
	}

	final void setCellId(String cellId) {
		this.cellId = cellId;
	}

	final String getCellId() {
		return this.cellId;
	}

	final void setLon(String lon) {
		this.lon = lon;
	}

	final void setLat(String lat) {
		this.lat = lat;
	}

	final void setLha(String lha) {
		this.lha = lha;
	}

	final void setAlt(String alt) {
		this.alt = alt;
	}

	final void setLsp(String lsp) {
		this.lsp = lsp;
	}

	/**
	 * Each mark sets its flag to "1", and nothing in this class clears it again, so the flag stays
	 * in every later URL.
	 */
	final void markSar() {
		this.sar = "1";
	}

	final void markSmf() {
		this.smf = "1";
	}

	final void markSon() {
		this.son = "1";
	}

	final void markSge() {
		this.sge = "1";
	}

	final void markSlt() {
		this.slt = "1";
	}

	final void markSpe() {
		this.spe = "1";
	}

	final void markSpeAgain() {
		this.spe = "1";
	}

	final void markSpy() {
		this.spy = "1";
	}

	final void markSgy() {
		this.sgy = "1";
	}

	final void markSla() {
		this.sla = "1";
	}

	final void markSrv() {
		this.srv = "1";
	}

	final void setVib(String vib) {
		this.vib = vib;
	}

	final String getVib() {
		return this.vib;
	}

	final void setAmr(String amr) {
		this.amr = amr;
	}

	final String getAmr() {
		return this.amr;
	}

	private String getCamera() {
		// Always reports "1"; the field only mirrors the returned constant.
		this.cameraFlag = "1";
		return this.cameraFlag;
	}

	private String getOs() {
		this.osFlag = "0";
		return this.osFlag;
	}

	private String getOsVersion() {
		if (this.osVersion == null) {
			this.osVersion = String.valueOf(Build.VERSION.RELEASE);
		}
		return this.osVersion;
	}

	final void setUserAgent(String userAgent) {
		// A null argument is ignored, but any non-null value replaces the earlier one, unlike the
		// first-value-wins setters.
		if (null != userAgent) {
			this.userAgent = userAgent;
		}
	}

	final String getUserAgent() {
		return this.userAgent;
	}

	private String getLanguage() {
		if (this.language == null) {
			// For example, language "en" and country "US" give "en_US". The value is cached, so a
			// locale change after the first call is not reflected.
			this.language = Locale.getDefault().getLanguage() + "_"
					+ Locale.getDefault().getCountry();
		}
		return this.language;
	}

	private String getTimeZone() {
		if (this.timeZone == null) {
			Calendar cal = Calendar.getInstance();
			TimeZone timeZone = cal.getTimeZone();
			// The short display name, such as "GMT+08:00", is split at the sign: "GMT+08:00"
			// becomes "+08:00". If the name has neither sign, the field stays null, the work is
			// redone on the next call, and the "gmt" parameter is left out.
			String time = timeZone.getDisplayName(timeZone.inDaylightTime(cal.getTime()), TimeZone.SHORT);
			if (time.contains("+")) {
				this.timeZone = "+" + time.split("\\+")[1];
			}
			if (time.contains("-")) {
				this.timeZone = "-" + time.split("\\-")[1];
			}
		}
		return this.timeZone;
	}

	private String getRootState() {
		if (this.rootState == null) {
			// Reports "1" when an su binary exists at either path, otherwise "0". The result is
			// cached for the life of the instance.
			File binFile = new File("/system/bin/su");
			File xbinFile = new File("/system/xbin/su");
			if (binFile.exists() || xbinFile.exists()) {
				this.rootState = "1";
			} else {
				this.rootState = "0";
			}
		}
		return this.rootState;
	}

	final void setApn(String apn) {
		this.apn = apn;
	}

	final String getApn() {
		return this.apn;
	}

	final void setAv(String av) {
		this.av = av;
	}

	final String getAv() {
		return this.av;
	}

	private String getFreeMemory() {
		if (this.freeMemory == null) {
			// The gap between the heap limit and the heap currently allocated, in KiB. For
			// example, (67108864 - 16777216) / 1024 = 49152. It is worked out once, so every later
			// request sends the first figure.
			this.freeMemory = String.valueOf((Runtime.getRuntime().maxMemory() - Runtime
					.getRuntime().totalMemory()) / 1024);
		}
		return this.freeMemory;
	}

	final void setFr(String fr) {
		this.fr = fr;
	}

	final boolean checkPermissions(Context context) {
		// check the required permissions once and cache the result
		if (this.permissionState == -1) {
			// enforceCallingOrSelfPermission throws when a permission is missing, so the first
			// failing check skips the rest and stores 0. The context is used only on the first
			// call; later calls return the cached answer.
			try {
				context.enforceCallingOrSelfPermission(
						"android.permission.READ_PHONE_STATE",
						"Access denied permission.READ_PHONE_STATE!");
				context.enforceCallingOrSelfPermission(
						"android.permission.ACCESS_NETWORK_STATE",
						"Access denied ACCESS_NETWORK_STATE!");
				context.enforceCallingOrSelfPermission(
						"android.permission.INTERNET",
						"Access denied permission.INTERNET!");
				this.permissionState = 1;
			} catch (Throwable e) {
				this.permissionState = 0;
			}
		}
		return (this.permissionState != 0);
	}

	// [host]pc/[pid]?...
	final String buildPcUrl(String pid, String pos, int aut, String ucl,
			int width, int height, String sd, int serverIndex) {
		// serverIndex must be 0 to 2 or this throws. Unlike buildCs3Url, it leaves the rotation
		// state alone.
		StringBuffer sb = new StringBuffer(hosts[serverIndex] + "pc/" + pid);

		// pos is passed with encode true, so "?" is written even when pos is null and every later
		// parameter can start with "&".
		appendParam(sb, true, true, "pos", pos);
		appendParam(sb, false, true, "aut", aut);
		appendParam(sb, false, true, "ucl", ucl);


		appendParam(sb, false, false, "uid", uid);

		appendParam(sb, false, false, "wma", wifiMac);

		// reserved(tma), set as null
		appendParam(sb, false, false, "tma", null);

		appendParam(sb, false, false, "did", deviceId);

		appendParam(sb, false, false, "aid", aid);

		appendParam(sb, false, true, "cs", signature);

		// Parameters passed with encode false, like this one, are left out entirely when their
		// value is null or empty. Those passed with encode true are still written as "name=".
		appendParam(sb, false, false, "de", detectEmulator());

		appendParam(sb, false, true, "sw", width);

		appendParam(sb, false, true, "sh", height);

		appendParam(sb, false, false, "sd", sd);

		appendParam(sb, false, true, "dpi", dpi);

		appendParam(sb, false, false, "cpu", cpuInfo);

		appendParam(sb, false, false, "ram", ramInfo);

		appendParam(sb, false, false, "rom", getRomSize());

		appendParam(sb, false, true, "nt", networkType);

		appendParam(sb, false, false, "sar", sar);

		appendParam(sb, false, false, "smf", smf);

		appendParam(sb, false, false, "son", son);

		appendParam(sb, false, false, "sge", sge);

		appendParam(sb, false, false, "slt", slt);

		appendParam(sb, false, false, "spe", spe);

		appendParam(sb, false, false, "ste", null);

		appendParam(sb, false, false, "spy", spy);

		appendParam(sb, false, false, "sgy", sgy);

		appendParam(sb, false, false, "sla", sla);

		appendParam(sb, false, false, "srv", srv);

		appendParam(sb, false, false, "vib", vib);

		appendParam(sb, false, false, "amr", amr);

		appendParam(sb, false, false, "cam", getCamera());

		appendParam(sb, false, true, "os", getOs());

		appendParam(sb, false, true, "osv", getOsVersion());

		appendParam(sb, false, true, "ua", userAgent);

		appendParam(sb, false, true, "lng", getLanguage());

		appendParam(sb, false, true, "mem", getFreeMemory());

		return sb.toString();
	}

	// [host]cs3/[pid]?... -- the host rotates on each call
	final String buildCs3Url(String pid, String pos, String aut, String ucl,
			int ps, int pop, boolean db, int ri, int ani, int ita,
			String fv, int sw, int sh, String sd) {

		// Trace: hostIndex 0, 1 and 2 use hosts[0], [1] and [2] and leave the index at 3. The
		// fourth call takes the else branch, uses hosts[0] and sets the index to 1, so the fifth
		// call uses hosts[1].
		if (hostIndex < hosts.length)
		{
			currentHost = hosts[hostIndex];
			hostIndex++;
		}
		else
		{
			currentHost = hosts[0];
			hostIndex = 1;
		}
		StringBuffer sb = new StringBuffer(currentHost + "cs3/" + pid);
		appendParam(sb, true, true, "pos", pos);
		appendParam(sb, false, true, "aut", aut);
		appendParam(sb, false, true, "ucl", ucl);
		appendParam(sb, false, true, "ri", ri+"");
		appendParam(sb, false, true, "ani", ani+"");
		appendParam(sb, false, true, "ita", ita);
		// A ps of 0 becomes null and is left out, while pop is always sent, even when it is 0.
		appendParam(sb, false, false, "ps", (ps == 0) ? null : ps + "");
		appendParam(sb, false, false, "pop", pop + "");
		appendParam(sb, false, true, "db", db ? "1" : "0");
		appendParam(sb, false, true, "fv", fv);
		appendParam(sb, false, true, "pv", getVersion());
		appendParam(sb, false, false, "cid", cid);
		appendParam(sb, false, false, "uid", uid);
		appendParam(sb, false, false, "wma", wifiMac);

		// reserved(tma), set as null
		appendParam(sb, false, false, "tma", null);

		appendParam(sb, false, false, "did", deviceId);

		appendParam(sb, false, false, "aid", aid);

		appendParam(sb, false, true, "cs", signature);

		appendParam(sb, false, false, "de", detectEmulator());

		appendParam(sb, false, true, "mod", getDeviceModel());

		appendParam(sb, false, true, "sw", sw);

		appendParam(sb, false, true, "sh", sh);

		appendParam(sb, false, false, "sd", sd);

		appendParam(sb, false, true, "dpi", dpi);

		appendParam(sb, false, false, "cpu", cpuInfo);

		appendParam(sb, false, false, "ram", ramInfo);

		appendParam(sb, false, false, "rom", getRomSize());

		appendParam(sb, false, true, "nt", networkType);

		appendParam(sb, false, false, "cn", country);

		appendParam(sb, false, false, "mcc", mcc);

		appendParam(sb, false, false, "mnc", mnc);

		appendParam(sb, false, false, "lac", lac);

		appendParam(sb, false, false, "cel", cellId);

		appendParam(sb, false, false, "lon", lon);

		appendParam(sb, false, false, "lat", lat);

		appendParam(sb, false, false, "lha", lha);

		appendParam(sb, false, false, "alt", alt);

		appendParam(sb, false, false, "lsp", lsp);

		appendParam(sb, false, false, "sar", sar);

		appendParam(sb, false, false, "smf", smf);

		appendParam(sb, false, false, "son", son);

		appendParam(sb, false, false, "sge", sge);

		appendParam(sb, false, false, "slt", slt);

		appendParam(sb, false, false, "spe", spe);

		appendParam(sb, false, false, "ste", null);

		appendParam(sb, false, false, "spy", spy);

		appendParam(sb, false, false, "sgy", sgy);

		appendParam(sb, false, false, "sla", sla);

		appendParam(sb, false, false, "srv", srv);

		appendParam(sb, false, false, "vib", vib);

		appendParam(sb, false, false, "amr", amr);

		appendParam(sb, false, false, "cam", getCamera());

		appendParam(sb, false, true, "os", getOs());

		appendParam(sb, false, true, "osv", getOsVersion());

		appendParam(sb, false, true, "ua", userAgent);

		appendParam(sb, false, true, "lng", getLanguage());
		appendParam(sb, false, false, "gmt", getTimeZone());
		appendParam(sb, false, false, "jb", getRootState());
		appendParam(sb, false, true, "apn", apn);
		appendParam(sb, false, false, "av", av);
		appendParam(sb, false, true, "mem", getFreeMemory());
		// Each profile value is fetched from SMAdManager the first time it is null and then
		// cached; a null result is fetched again on the next call.
		if (keyword == null) {
			keyword = SMAdManager.getKeyword();
		}
		appendParam(sb, false, false, "kwd", keyword);

		if (gender == null) {
			// Once set, gender is never null again, so "gen" is always sent as "1" or "2".
			if (SMAdManager.isMale()) {
				gender = "1";
			} else {
				gender = "2";
			}
		}
		appendParam(sb, false, false, "gen", gender);

		if (age == null) {
			age = SMAdManager.getAge();
		}
		appendParam(sb, false, false, "age", age);

		if (birthday == null) {
			birthday = SMAdManager.getBirthday();
		}
		appendParam(sb, false, false, "bd", birthday);

		if (favorite == null) {
			favorite = SMAdManager.getFavorite();
		}
		appendParam(sb, false, false, "fav", favorite);

		if (catalog == null) {
			catalog = SMAdManager.getCatalog();
		}
		appendParam(sb, false, false, "ct", catalog);

		if (postCode == null) {
			postCode = SMAdManager.getPostCode();
		}
		appendParam(sb, false, false, "pc", postCode);

		if (workStatus == null) {
			workStatus = SMAdManager.getWorkStatus();
		}
		appendParam(sb, false, false, "wk", workStatus);

		appendParam(sb, false, false, "fr", this.fr);

		return sb.toString();
	}

	// [host]cs3/[pid]?...&pac=...
	final String buildCs3PacUrl(String pid, String pos, String aut, String ucl,
			int ps, int pop, boolean db, String si, String pe, String pac,
			long psp, int sw, int sh, String sd) {

		// Does not move the host index; it uses the host picked by the last buildCs3Url call, or
		// hosts[0] if there has been none.
		StringBuffer sb = new StringBuffer(currentHost + "cs3/" + pid);
		appendParam(sb, true, true, "pos", pos);
		appendParam(sb, false, true, "aut", aut);
		appendParam(sb, false, true, "ucl", ucl);
		appendParam(sb, false, true, "pac", pac);

		// A psp of 0 is treated as absent and left out, the same as ps.
		appendParam(sb, false, false, "psp", (psp == 0) ? null : psp + "");

		appendParam(sb, false, false, "ps", (ps == 0) ? null : ps + "");
		appendParam(sb, false, false, "pop", pop + "");

		appendParam(sb, false, true, "db", db ? "1" : "0");
		appendParam(sb, false, true, "pv", getVersion());

		appendParam(sb, false, false, "cid", cid);

		appendParam(sb, false, false, "uid", uid);

		appendParam(sb, false, false, "wma", wifiMac);

		// reserved(tma), set as null
		appendParam(sb, false, false, "tma", null);

		appendParam(sb, false, false, "did", deviceId);

		appendParam(sb, false, false, "aid", aid);

		appendParam(sb, false, true, "cs", signature);

		appendParam(sb, false, false, "de", detectEmulator());

		appendParam(sb, false, true, "mod", getDeviceModel());

		appendParam(sb, false, true, "sw", sw);

		appendParam(sb, false, true, "sh", sh);

		appendParam(sb, false, false, "sd", sd);

		appendParam(sb, false, true, "dpi", dpi);

		appendParam(sb, false, true, "nt", networkType);

		appendParam(sb, false, false, "cn", country);

		appendParam(sb, false, false, "mcc", mcc);

		appendParam(sb, false, false, "mnc", mnc);

		appendParam(sb, false, false, "lac", lac);

		appendParam(sb, false, false, "cel", cellId);

		appendParam(sb, false, false, "lon", lon);

		appendParam(sb, false, false, "lat", lat);

		appendParam(sb, false, false, "lha", lha);

		appendParam(sb, false, false, "alt", alt);

		appendParam(sb, false, false, "lsp", lsp);

		appendParam(sb, false, true, "os", getOs());

		appendParam(sb, false, true, "osv", getOsVersion());

		appendParam(sb, false, true, "ua", userAgent);

		appendParam(sb, false, true, "lng", getLanguage());
		appendParam(sb, false, false, "gmt", getTimeZone());
		appendParam(sb, false, false, "jb", getRootState());
		appendParam(sb, false, true, "apn", apn);
		appendParam(sb, false, false, "av", av);
		appendParam(sb, false, true, "mem", getFreeMemory());
		appendParam(sb, false, false, "si", si);

		appendParam(sb, false, false, "pe", pe);

		return sb.toString();
	}

	private static void appendParam(StringBuffer sb, boolean firstParam,
			boolean encode, String name, Object value) {

		// With encode true, a missing value still writes "name=" with an empty value; with encode
		// false, the parameter is dropped. The same holds for an empty string below.
		if (value == null) {
			if (encode) {
				sb.append(firstParam ? "?" : "&");
				sb.append(name + "=");
			}
			return;
		}

		String str = String.valueOf(value);
		if (str.length() == 0) {
			if (encode) {
				sb.append(firstParam ? "?" : "&");
				sb.append(name + "=");
			}
			return;
		}

		String param = "";
		try {
			// Both the name and the value are form-encoded as UTF-8, so for example the value "a
			// b" becomes "a+b".
			param = URLEncoder.encode(str, "UTF-8");
			param = URLEncoder.encode(name, "UTF-8") + "=" + param;
		} catch (Throwable e) {
			param = "";
		}

		// An encoding failure leaves param empty, which drops the parameter without any separator.
		if (param == null || param.length() == 0)
			return;
		sb.append(firstParam ? "?" : "&");
		sb.append(param);
	}

	private static String encodeValue(String value, boolean swapPairs) {
		// getBytes uses the platform default charset. NO_WRAP keeps the Base64 output on one line,
		// so no line breaks end up in the query string.
		byte[] vData = Base64.encode(value.getBytes(), Base64.NO_WRAP);
		String vStr = new String(vData);
		if (swapPairs) {
			vStr = AdUtils.swapCharPairs(vStr);
		}
		return vStr;
	}

	final String buildCidUrl(String url, String cid, int pid, String packageName, String packageVersion)
	{
		StringBuffer sb = new StringBuffer(url);
		// Sends the cid argument, not the stored cid field. The url should not already contain a
		// query, since "?" is appended.
		appendParam(sb, true, true, "cid", cid);
		appendParam(sb, false, true, "pas", pid);
		appendParam(sb, false, false, "uid", uid);
		appendParam(sb, false, false, "wma", wifiMac);

		appendParam(sb, false, false, "did", deviceId);

		appendParam(sb, false, false, "aid", aid);
		appendParam(sb, false, false, "de", detectEmulator());
		
		appendParam(sb, false, true, "ua", userAgent);
		
		appendParam(sb, false, true, "os", getOs());
		appendParam(sb, false, true, "osv", getOsVersion());
		appendParam(sb, false, true, "lng", getLanguage());
		
		appendParam(sb, false, false, "jb", getRootState());
		appendParam(sb, false, true, "apn", apn);
		
		appendParam(sb, false, false, "ppn", packageName);
		appendParam(sb, false, false, "pav", packageVersion);
		appendParam(sb, false, true, "pv", getVersion());

		return sb.toString();
	}

	/**
	 * The url should carry no query of its own, because "?uid=" is always appended to it.
	 */
	final String buildUidUrl(String url, String tpk)  {		
		StringBuffer sb = new StringBuffer(url);
		// encoded, so that a missing uid still opens the query with "?uid="
		appendParam(sb, true, true, "uid", uid);
		appendParam(sb, false, false, "wma", wifiMac);
		appendParam(sb, false, false, "did", deviceId);
		appendParam(sb, false, false, "aid", aid);
		appendParam(sb, false, false, "de", detectEmulator());		
		
		appendParam(sb, false, true, "os", getOs());
		appendParam(sb, false, true, "osv", getOsVersion());
		appendParam(sb, false, true, "lng", getLanguage());
		
		appendParam(sb, false, false, "jb", getRootState());
		appendParam(sb, false, true, "apn", apn);
		appendParam(sb, false, false, "av", av);
		
		appendParam(sb, false, true, "tpk", tpk);
		appendParam(sb, false, true, "pv", getVersion());
		
		return sb.toString();
	}
}
