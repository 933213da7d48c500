/*
 * Drives the native journey planner from static methods. initKernel copies bundled plan files into
 * internal storage once, joins split files, picks a plan directory and initializes the kernel in
 * the configured language. loadRequest writes a trip request into the shared KernelConfig only
 * when it differs from the remembered one. hasOfflineResults and getKernelFor calculate when the
 * request changed or a page switch set needsRefresh. All state is static, so every caller shares
 * one configuration and one remembered request.
 */
package de.talnolor.android;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.j2me.TalnolorTime;
import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.StopLocation;
import de.talnolor.j2me.LocaleTimeUtil;
import de.talnolor.j2me.TripRequest;
import de.talnolor.kernel.nativeref.KernelConfig;
import de.talnolor.kernel.nativeref.NativeKernel;
import de.talnolor.kernel.nativeref.NativeLocation;
import de.talnolor.kernel.nativeref.SearchResults;
import de.talnolor.kernel.nativeref.StationSearch;
import de.talnolor.nativeref.StationStop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class OfflineKernel {

   static {
      // The native library is loaded when this class is initialized, so it is loaded before any
      // method here runs.
      System.loadLibrary("talnolor");
   }

   /**
    * Keys of the last request written to the kernel, compared by matchesLastRequest; the stop
    * fields hold each stop's getExtra value, not its name.
    */
   private static String lastVia;
   private static String lastProducts;
   private static String lastDestination;
   private static String lastOrigin;
   public static boolean kernelReady;
   /**
    * Stays null while neither plan directory qualifies, and then initKernel skips initialization.
    */
   private static String planDir;

   private static TalnolorTime lastRequestTime;

   /**
    * Set by selectKernel after a kernel index switch, so the next getKernelFor or
    * hasOfflineResults calculates even for an unchanged request; both of them clear it.
    */
   private static boolean needsRefresh;

   /**
    * Reuses the kernel's existing results when the same name and index were already searched.
    */
   public static Vector findStations(StopLocation location, int mode) {
      return findStations(location, mode, true);
   }

   public static Vector findStations(StopLocation location, int mode,
         boolean reuse) {
      // map the request mode to the kernel's search index
      int kernelIndex;
      // TARGETSTATION maps to index 1, VIASTATION to 2, and every other mode to 0.
      switch (mode) {
         case RequestRefiner.TARGETSTATION:
            kernelIndex = 1;
            break;
         case RequestRefiner.VIASTATION:
            kernelIndex = 2;
            break;
         default:
            kernelIndex = 0;
      }

      NativeLocation loc = StationConverter.toName(location.getName());
      // A new search runs when reuse is false or the kernel holds no results for this name and
      // index; otherwise the previous results are read.
      if (!reuse || !StationSearch.hasResults(loc, kernelIndex)) {
         StationSearch.search(loc, kernelIndex);

      }
      // Results are read from StationSearch, not from loc, so freeing it here does not affect
      // them.
      loc.free();

      Vector ret = new Vector();
      // at most 50 entries are taken from the kernel
      int count = (int) Math.min(StationSearch.getResultCount(), 50L);
      for (int i = 0; i < count; i++) {
         // Each stop is released after conversion. 120 kernel results give 50 entries; 7 give 7.
         StationStop stop = StationSearch.getResult(i);
         ret.add(StationConverter.fromStop(stop));
         stop.release();
      }

      return ret;
   }

   /**
    * Slot 0 is the start, 1 the target and 2 the via. Every item becomes the stop that
    * StationConverter.toStop makes of it (station, place, address or position); null clears the
    * slot to 0.
    */
   private static void applyStopParam(int index, StopLocation item) {

      KernelConfig kc = NativeKernel.getConfig();
      if (item != null)
         kc.setStop(index, StationConverter.toStop(item));
      else
         kc.setStop(index, 0);

   }

   /**
    * Once kernelReady is true it returns at once without touching files. Until then, each call
    * repeats the asset copy, the directory choice and the init.
    */
   public static boolean initKernel() {
      if (!kernelReady) {
         copyPlansFromAssets();
         choosePlanDir();
         // Without an existing plan directory nothing is logged and false is returned.
         if (planDir != null && new File(planDir).exists()) {
            NativeKernel.setPlanDir(planDir);
            NativeKernel.setStartMode(2);
            NativeKernel.setCacheMode(1);
            kernelReady = NativeKernel.init(getLanguageIndex());
            if (!kernelReady) {
               Log.e("TalnolorCore", "Error initializing Kernel: " + NativeKernel.getLastError());
            }
         }
      }
      return kernelReady;
   }

   /**
    * Returns false when the kernel is not ready or the request type is 1. The kernel calculates
    * when loadRequest reports a changed request or a page was turned since; otherwise the previous
    * results are counted.
    */
   public static boolean hasOfflineResults(TripRequest request) {
      if (!kernelReady) {
         return false;
      }

      if (request.getType() == 1) {
         return false;
      }

      // loadRequest is evaluated first on every call, so the config and remembered request are
      // updated even when needsRefresh already forces a calculation.
      if (loadRequest(request) || needsRefresh) {
         needsRefresh = false;
         if (!NativeKernel.calculate()) {
            return false;
         }
      }
      // Counts the results for whichever kernel index is currently set.
      return NativeKernel.getResults().getCount() > 0;
   }

   /**
    * A directory qualifies when it contains a "planatr" or "pooldir" entry; a missing path or a
    * plain file does not.
    */
   private static boolean isPlanDir(String sdDir) {

      File f = new File(sdDir);
      if (f.isDirectory()) {
         File planatr = new File(f.getAbsolutePath() + File.separator
               + "planatr");
         if (planatr.exists())
            return true;
         planatr = new File(f.getAbsolutePath() + File.separator + "pooldir");
         if (planatr.exists())
            return true;
      }
      return false;
   }

   /**
    * Copies each entry listed directly under talnolor-plans/path in the app assets into targetDir
    * and returns the listed names. targetDir must end with a separator because names are appended
    * to it directly. Any IOException propagates to the caller.
    */
   private static String[] copyAssetDir(String path, String targetDir)
         throws IOException {
      AssetManager amanager = BaseMapActivity.currentActivity.getAssets();

      String[] assetList = amanager
            .list("talnolor-plans"
                  + File.separator + path);

      for (int i = 0; i < assetList.length; i++) {
         String assetPath = "talnolor-plans"
               + File.separator + path + File.separator
               + assetList[i];
         String targetPath = targetDir + assetList[i];
         File f = new File(targetPath);
         f.createNewFile();
         InputStream is = amanager.open(assetPath);
         FileOutputStream fos = new FileOutputStream(targetPath);
         byte[] buffer = new byte[0xFFFF];
         int len;
         // Copies in 65535-byte chunks until read reports no more data.
         while ((len = is.read(buffer)) > 0) {
            fos.write(buffer, 0, len);
         }
         fos.flush();
         fos.close();
         is.close();
      }

      return assetList;
   }

   /**
    * Maps the translated CNF_LANG_KEY "d", "e", "f" and "i" to 0 through 3; any other value,
    * including null, gives 0.
    */
   public static int getLanguageIndex() {
      Map<String, Integer> languages = new HashMap<String, Integer>();
      languages.put("d", 0);
      languages.put("e", 1);
      languages.put("f", 2);
      languages.put("i", 3);

      String currentLang = LocaleTimeUtil
            .translate("CNF_LANG_KEY");

      if (languages.containsKey(currentLang)) {
         return languages.get(currentLang);
      }
      return 0;
   }

   /**
    * Returns null only when the calculation failed. An unchanged request returns the current
    * results without recalculating, unless a page was turned since.
    */
   public static SearchResults getKernelFor(TripRequest trip) {
      SearchResults ret;
      // loadRequest is evaluated first; calculate runs only when it reports a change or
      // needsRefresh is set, and only its failure yields null.
      if ((loadRequest(trip) || needsRefresh) && !NativeKernel.calculate()) {
         ret = null;
      } else {
         ret = NativeKernel.getResults();
      }
      needsRefresh = false;

      return ret;
   }

   /**
    * Reassembles split files in folder. For each first part, every file named after it with a dot
    * and digits is sorted and appended to folder plus the base name, and each part is deleted
    * after it is appended. folder must end with a separator.
    */
   private static void joinSplitFiles(String folder) throws IOException {

      int bufferSize = 0xFFFF;

      File dir = new File(folder);
      if (dir.isDirectory()) {

         String[] startFiles = dir.list(new Part001Filter());

         for (int i = 0; i < startFiles.length; i++) {

            // Example: "plan.dat.001" gives the base name "plan.dat".
            String orgFileName = startFiles[i].substring(0, startFiles[i]
                  .indexOf(".001"));

            FileOutputStream fos = new FileOutputStream(folder + orgFileName);

            Pattern p = Pattern.compile(orgFileName + "[.][0-9]+");
            String[] fileParts = dir.list(new RegexFileFilter(p));
            // The sort is by string, so the parts join in numeric order only while their suffixes
            // have equal width, as in .001, .002, .010.
            Arrays.sort(fileParts);

            int len;
            byte[] buffer;

            for (int j = 0; j < fileParts.length; j++) {

               FileInputStream fis = new FileInputStream(folder
                     + fileParts[j]);

               buffer = new byte[bufferSize];
               while ((len = fis.read(buffer)) > 0) {
                  fos.write(buffer, 0, len);
               }
               fos.flush();
               fis.close();

               new File(folder + fileParts[j]).delete();
            }

            fos.close();
         }

      }
   }

   /**
    * Switches to kernel index 1; RequestSession uses this for earlier connections.
    */
   public static SearchResults getAltKernel() {
      return selectKernel(1);

   }

   /**
    * Writes product bits into group 0. A "1" at a position sets that bit and any other character
    * clears it; null or empty products set bits 0 through count. Example: count 10 and products
    * "101" set bits 0 and 2, clear bit 1 and leave bits 3 to 10 unwritten.
    */
   private static void applyBitmask(String products) {
      int count = KernelConfig.getProductBitCount();
      KernelConfig kfg = NativeKernel.getConfig();
      if (products == null || products.equals("")) {
         // if nothing is set, then set everything to true
         for (int i = 0; i <= count; i++) {
            kfg.setProductBit(0, i, true);
         }
         return;
      }
      for (int i = 0, len = Math.min(count, products.length() - 1); i <= len; i++) {
         kfg.setProductBit(0, i, products.charAt(i) == '1');
      }
   }

   /**
    * Returns true when the request differed from the remembered one and was written into
    * KernelConfig; false leaves the config as it was. A null request time is compared and written
    * as the current time.
    */
   public static boolean loadRequest(TripRequest request) {
      boolean update;
      boolean virtual;
      if (virtual = (request.getRequestTime() == null)) {
         request.setRequestTime(new TalnolorTime());
      }
      if (!(update = !matchesLastRequest(request))) {
         return update;
      }
      KernelConfig kfg = NativeKernel.getConfig();
      kfg.reset();
      kfg.setRequestType(3);
      // Slots 0, 1 and 2 receive start, target and via.
      applyStopParam(0, request.getStart());
      applyStopParam(1, request.getTarget());
      applyStopParam(2, request.getVia());
      applyBitmask(request.getProducts());

      kfg.setDate(StationConverter.decodeDate(request.getRequestTime()));
      kfg.setTime(StationConverter.decodeTime(request.getRequestTime()));

      // The request is remembered only after every field is written, so matchesLastRequest
      // compares against what the config holds.
      rememberRequest(request);
      if (virtual)
         request.setRequestTime(null);

      return update;
   }

   /**
    * Sets the kernel index and recalculates, then flags needsRefresh so the next getKernelFor or
    * hasOfflineResults calculates again.
    */
   private static SearchResults selectKernel(int kernelIndex) {
      KernelConfig kfg = NativeKernel.getConfig();
      kfg.setKernelIndex(kernelIndex);
      NativeKernel.recalculate();
      needsRefresh = true;
      return NativeKernel.getResults();
   }

   public static SearchResults getMainKernel() {
      return selectKernel(0);

   }

   /**
    * True only when the time millis, the start and target extras, the via and the products all
    * equal the remembered values. A missing time, start or target on either side never matches;
    * via and products match when both are null or equal. Example: both vias null and products "11"
    * on both sides match, but a remembered via against none does not.
    */
   public static boolean matchesLastRequest(TripRequest request) {
      if (lastRequestTime == null || request.getRequestTime() == null)
         return false;
      if (lastRequestTime.getMillis() != request.getRequestTime().getMillis())
         return false;
      if (lastOrigin == null || request.getStart() == null)
         return false;
      if (!(lastOrigin.equals(request.getStart().getExtra())))
         return false;
      if (lastDestination == null || request.getTarget() == null)
         return false;
      if (!(lastDestination.equals(request.getTarget().getExtra())))
         return false;

      if ((lastVia == null && request.getVia() != null)
            || (lastVia != null && request.getVia() == null)
            || (lastVia != null && request.getVia() != null && !lastVia
                  .equals(request.getVia().getExtra())))
         return false;

      if ((lastProducts == null && request.getProducts() != null)
            || (lastProducts != null && request.getProducts() == null)
            || (lastProducts != null && request.getProducts() != null && !lastProducts
                  .equals(request.getProducts())))
         return false;

      return true;
   }

   /**
    * Clears the remembered request so the next loadRequest rewrites the config. It does nothing
    * before the kernel is ready and leaves needsRefresh unchanged.
    */
   public static void reset() {
      if (kernelReady) {
         NativeKernel.getConfig().reset();
         lastOrigin = null;
         lastDestination = null;
         lastVia = null;
         lastRequestTime = null;
         lastProducts = null;
      }

   }

   private static void rememberRequest(TripRequest request) {
      lastRequestTime = new TalnolorTime(request.getRequestTime());
      // A missing stop is remembered as null, and for start or target matchesLastRequest never
      // matches it.
      lastOrigin = request.getStart() != null ? request.getStart()
            .getExtra() : null;
      lastDestination = request.getTarget() != null ? request.getTarget()
            .getExtra() : null;
      lastVia = request.getVia() != null ? request.getVia().getExtra()
            : null;
      lastProducts = request.getProducts();
   }

   /**
    * Returns an empty string unless config USE_OFFLINE_DATA is "1". Otherwise it gives a bold
    * heading and the plan directory, plus the native version entries 0, 2, 3 and 4 with translated
    * labels once the kernel is ready.
    */
   public static String getOfflineInfo() {

      String str = "";
      if (Talnolor.config.containsKey("USE_OFFLINE_DATA")
            && ((String) Talnolor.config
                  .get("USE_OFFLINE_DATA"))
                  .equals("1")) {
         str += "<b>" + LocaleTimeUtil.translate("CORE_OFFLINE_DATA")
               + "</b>\n";
         str += LocaleTimeUtil.translate("CORE_PLAN_DIR") + ":\n"
               + planDir;

         if (kernelReady) {
            str += "\n\n";
            str += LocaleTimeUtil.translate("CORE_VERSION_KERNEL")
                  + ":\n" + StationConverter.readName(NativeKernel.getVersionInfo(0))
                  + "\n\n";
            str += LocaleTimeUtil
                  .translate("CORE_VERSION_SCHEDULE_DURATION")
                  + ":\n"
                  + StationConverter.readName(NativeKernel.getVersionInfo(2))
                  + "\n\n";
            str += LocaleTimeUtil
                  .translate("CORE_VERSION_DATA_RELEASE")
                  + ":\n"
                  + StationConverter.readName(NativeKernel.getVersionInfo(3))
                  + "\n\n";
            str += LocaleTimeUtil.translate("CORE_VERSION_POOLS")
                  + ":\n" + StationConverter.readName(NativeKernel.getVersionInfo(4))
                  + "\n\n";
         }
      }
      return str;
   }

   private static void choosePlanDir() {
      // External storage wins over internal; when neither qualifies, planDir keeps its previous
      // value.
      if (isPlanDir(getExternalPlanDir())) {
         planDir = getExternalPlanDir();
      } else if (isPlanDir(getInternalPlanDir())) {
         planDir = getInternalPlanDir();
      }
   }

   /**
    * The directory's existence is the only marker. Once it exists, the copy and join are never
    * repeated; a failed copy or join removes the directory again, so the next call repeats them.
    */
   private static boolean copyPlansFromAssets() {
      String targetDir = getInternalPlanDir();

      boolean success = true;
      try {
         if (!new File(targetDir).exists()) {
            new File(targetDir).mkdirs();
            copyAssetDir((String) Talnolor.config
                  .get("OFFLINE_PLAN_DIR"), targetDir);
            joinSplitFiles(targetDir);
         }
      } catch (IOException e) {
         Log.e(
               "TalnolorCore",
               "copyPlansFromAssets: " + Log.getStackTraceString(e));
         // Only files directly inside are deleted, so the directory itself is removed only if that
         // leaves it empty.
         File[] copied = new File(targetDir).listFiles();
         for (int i = 0; copied != null && i < copied.length; i++) {
            copied[i].delete();
         }
         new File(targetDir).delete();
         success = false;
      }

      return success;
   }

   /**
    * Both plan paths end with a separator, which copyAssetDir and joinSplitFiles rely on when they
    * append names.
    */
   private static String getInternalPlanDir() {
      return BaseMapActivity.currentActivity
            .getFilesDir()
            + File.separator
            + "talnolor-plans"
            + File.separator
            + Talnolor.config.get("OFFLINE_PLAN_DIR") + File.separator;
   }

   private static String getExternalPlanDir() {
      return Environment.getExternalStorageDirectory() + File.separator
            + "talnolor-plans" + File.separator
            + Talnolor.config.get("OFFLINE_PLAN_DIR")
            + File.separator;
   }

}
