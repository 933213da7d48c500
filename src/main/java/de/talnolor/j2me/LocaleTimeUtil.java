/*
 * Converts between TalnolorTime values, day numbers counted from 1980 and hhmm integer times,
 * formats them for display, and looks up translated texts. All translations sit in one shared
 * table. loadLocale fills it from a locale stored by saveLocale or from raw Android resources
 * chosen by device language. translate, formatMessage, formatTime, formatDate and
 * replaceLangPlaceholders all read the table and fall back to the key itself while it is empty.
 */
package de.talnolor.j2me;

import android.content.res.Resources;

import de.talnolor.android.base.BaseMapActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;

public final class LocaleTimeUtil
{
  /** Anzahl der Tage bis zu (exklusive) diesem Monat */
  private static final int[]     daysBeforeMonth = {0,31,59,90,120,151,181,212,243,273,304,334};
  
  /**
   * Null until loadLocale succeeds; translate then returns every key unchanged.
   */
  private static Hashtable translations = null;
  
  
  /**
   * Erzeugt ein TalnolorTime aus Tages- und Zeitangabe.
   */
  public static TalnolorTime createDateTime(int date, int time) {
    // time is hhmm, and values of 2400 or more roll into later days: date 100 with time 2530 gives
    // day 101 at 01:30.
    TalnolorTime dt = fromDayNumber(date + time/2400);
    dt.setField(Calendar.HOUR_OF_DAY, (time%2400)/100);
    dt.setField(Calendar.MINUTE, time%100);
    return dt;
  }
  
  /**
   * Fьgt zwischen die Stunden und die Minuten einen Trenner ein
   */
  public static String formatTime(int spfc_time){ return formatTime(spfc_time,false); }
  /**
   * A negative time gives an empty string. By default the hours wrap mod 24 and are padded to two
   * digits, so 2530 becomes 01 plus the separator plus 30; with dont_24 set it stays 25 and is
   * unpadded. Minutes are always padded.
   */
  public static String formatTime(int spfc_time, boolean dont_24){
    String time_str = "";
    if (spfc_time >= 0) {
      StringBuffer s = new StringBuffer();
      if (dont_24) {
        s.append(spfc_time/100);
      } else {
        s.append((spfc_time/100)%24);
        if ((spfc_time/100)%24 < 10){s.insert(0, '0');}
      }
      s.append(translate("INT_ZEITSEP"));
      if ((spfc_time)%100 < 10){s.append('0');}
      s.append(spfc_time%100);
      time_str = s.toString();
    }
    return time_str;
  }
  
  
  public static String formatTime(TalnolorTime spfc_time){ return formatTime(spfc_time.getField(Calendar.HOUR_OF_DAY)*100 + spfc_time.getField(Calendar.MINUTE));}
  
  
  // ---------------------------------------------------------------------------
  // Translation
  // ---------------------------------------------------------------------------

  
  /**
   * Ersetzt Strings der Form %s in der Message mit den Parametern des Strings
   */
  public static String formatMessage(String message, String[] params)
  {
    // Each %s is replaced in order by the next parameter. Extra parameters are ignored once none
    // is left, and surplus placeholders stay, so "%s to %s" with ["A"] gives "A to %s".
    String s = translate(message);
    if (s != null && params != null) {
      for (int i=0; i < params.length; ++i) {
        int idx = s.indexOf("%s");
        if (idx < 0) break;
        s = s.substring(0, idx) + params[i] + s.substring(idx+2);
      }
    }
    return s;
  }
  

  // ---------------------------------------------------------------------------
  // Internals
  // ---------------------------------------------------------------------------
  

  public static Hashtable loadProperties(String path)
  {
    // path has no leading slash or extension; the result is null when the resource is missing.
    byte[] bytes = readRawResource("/" + path + ".properties");
    return (bytes == null) ? null : TextUtils.parseProperties(bytes);
  }
  
  
  public static void saveLocale(byte[] bytes)
  {
    // The stored bytes take precedence over bundled files because loadLocale reads this cache
    // entry first.
    RecordCache cache = RecordCache.open("i18n");
    cache.put("loc", bytes);
    loadLocale();
  }
  
    
  public static boolean loadLocale()
  {
    // A missing or unparsable cached locale leaves translations null and falls through to the
    // bundled files.
    try {
      translations = TextUtils.parseProperties(RecordCache.open("i18n").getBytes("loc"));
    } catch (Exception e) {
      translations = null;
    }
    if (translations == null) {
      String deviceLang = BaseMapActivity.currentActivity.getResources().getConfiguration().locale.getLanguage();
    	String langs = (String)Talnolor.config.get("LANGS");
      // The device language is matched case-insensitively against the comma-separated LANGS list,
      // choosing texte_<lang>. Without a match the last iteration switches to texte_en, e.g.
      // device fr with LANGS "de,en" loads texte_en. If that file is missing, texte_de is tried,
      // and false is returned only when nothing loads.
      String[] lang_list = TextUtils.split(langs,",");
      
      String fileName = "texte";
      for (int j = 0; j < lang_list.length; j++) {
        if (deviceLang != null && lang_list[j] != null && deviceLang.equalsIgnoreCase(lang_list[j])){
          fileName = fileName + "_" + deviceLang; break;
        }
        if (j >= lang_list.length-1)
      	  fileName = "texte_en";
      }
      
      translations = loadProperties(fileName);
      
      if (translations == null)
        translations = loadProperties("texte_de");
      if (translations == null)
        return false;
    }
    return true;
  }


  /**
   * Gibt die Tagesnummer (ab 1980) zurьck
   */
  public static int toDayNumber(TalnolorTime dt) {
    // Day 1 is the first of January 1980, and years before 1980 give 0. Every year divisible by
    // four counts as a leap year, which holds through 2099. Trace for 1 March 1981: 365 + 1 leap
    // day + 59 days before March + 1 = 426.
    int day = dt.getField(Calendar.DAY_OF_MONTH);
    int month = dt.getField(Calendar.MONTH)+1;
    int year = dt.getField(Calendar.YEAR);
    if (year < 1980)
      return 0;
    int tmp = (year-1980) * 365;       // Tage seit 1980
    tmp += (year-1980+3)/4;       // plus Schaltjahre
    tmp += daysBeforeMonth[month-1];   // plus Tage bis zum Monat
    if (month > 2 && (year-1980)%4 == 0)  // plus ggf. 29. Feb. (Schaltjahr)
      tmp++;
    return(tmp + day);            // plus Tag des Monats
  }
    
  public static TalnolorTime fromDayNumber(int date) {
    // Inverse of toDayNumber, leaving the time of day unset. Trace for 426: it exceeds 366, so the
    // year becomes 1981 with 60 left; the largest daysBeforeMonth entry below 60 is 59 at index 2,
    // giving day 1 of month 3.
    int year = 1980;
    int leap_day = 0;
    int increment = 366;
    // Jahre bestimmen
    while(date > increment) {
      year++;
      date -= increment;
      increment = (year % 4 == 0 ? 366 : 365);
    }  
    // Schaltjahr behandeln
    if(year % 4 == 0 && date >= 60) { date--; leap_day = 1; }    
    int month = 11;
    while(month > 0 && daysBeforeMonth[month] >= date) { month--; }
    if(leap_day == 1 && month == 1 && date == 59)
      date++;
    int day = date - daysBeforeMonth[month];
    month++;
    TalnolorTime d = new TalnolorTime();
    d.setField(Calendar.DAY_OF_MONTH, day);
    d.setField(Calendar.MONTH, month-1);
    d.setField(Calendar.YEAR, year);
    d.setField(Calendar.SECOND, 0);
    d.setField(Calendar.MILLISECOND, 0);
    return(d);
  }
    
  
  public static String loadPropertiesString(String path)
  {
    byte[] bytes = readRawResource("/" + path + ".properties");
    return (bytes == null) ? null : TextUtils.decodeText(bytes);
  }
  
  
  public static int toTimeValue(TalnolorTime dt) {
    // Inverse of the hhmm convention: 14:05 gives 1405.
    return dt.getField(Calendar.HOUR_OF_DAY)*100 + dt.getField(Calendar.MINUTE);
  }
  
  
  public static byte[] readRawResource(String path)
  {
    InputStream in = null;
    
    try {
      // The classpath stream is opened but then replaced. The bytes come from the Android raw
      // resource named by the path without its leading '/' and last extension, e.g.
      // /texte_de.properties looks up raw texte_de. An unknown name or any Exception gives null,
      // while errors such as OutOfMemoryError propagate.
      Class clazz = Talnolor.instance.getClass();
      in = clazz.getResourceAsStream(path);

      String resName = path;
      if(resName.startsWith("/"))
        resName = resName.substring(1);
      
      int dotPos = resName.lastIndexOf(".");
      if(dotPos > 0) {
    	  resName = resName.substring(0, dotPos);
      }
      
      String packageName = BaseMapActivity.currentActivity.getApplicationContext().getPackageName();
      Resources res = BaseMapActivity.currentActivity.getApplicationContext().getResources();
      int resId = res.getIdentifier(resName, "raw", packageName);

      if(resId == 0)
    	  return null;
      
      if (in != null)
        in.close();
      in = res.openRawResource(resId);
      
      if (in == null)
        return null;

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int read;

      byte[] buffer = new byte[65535];

      while ((read = in.read(buffer)) != -1){
        out.write(buffer, 0, read);
        
      }
      byte[] bytes = out.toByteArray();
      out.close();
      return bytes;
    } catch (Exception e) {
      return null;
    } catch (Throwable e) { // for example an OutOfMemoryError
      throw e;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
        }
      }
    }
  }
  
  
  public static String formatDate(TalnolorTime date)
  {
    StringBuffer s = new StringBuffer();
    // The weekday key is INT_WE plus the day number mod 7, followed by day, month and year, each
    // separated by INT_DATSEP, with day and month padded to two digits.
    s.append(translate("INT_WE"+(toDayNumber(date))%7));
    s.append(" ");
    if (date.getField(Calendar.DAY_OF_MONTH) < 10){s.append('0');}    
    s.append(date.getField(Calendar.DAY_OF_MONTH));
    s.append(translate("INT_DATSEP"));
    if (date.getField(Calendar.MONTH)+1 < 10){s.append('0');}
    s.append(date.getField(Calendar.MONTH)+1);
    s.append(translate("INT_DATSEP"));
    s.append(date.getField(Calendar.YEAR));
    return s.toString();
  }
    
  
  /**
   * Гbersetzt einen Text Гber die Konfig-Datei
   */
  public static String translate(String text)
  {
    // A missing key returns the key itself, which replaceLangPlaceholders uses to detect an
    // undefined language key.
    if (translations != null && translations.containsKey(text))
      return (String)translations.get(text);
    return text;
  }
  
  
  /**
   * Ersetzt <LANG> und <LANG2> in der aktuellen Sprache gegen das aktuelle Language-Key
   */
  public static String replaceLangPlaceholders(String spfc_url)
  {
    // Only the first occurrence of each placeholder is replaced; 6 and 7 are the lengths of <LANG>
    // and <LANG2>. Searching for <LANG> never matches <LANG2> because the character after LANG
    // differs. Undefined keys fall back to e and en.
    int pos = spfc_url.indexOf("<LANG>");
    if (pos > 0) {
      String lang = translate("CNF_LANG_KEY");
      if (lang.equals("CNF_LANG_KEY")) {
        lang = "e";
        System.out.println("Kein CNF_LANG_KEY definiert!");
      }
      spfc_url = spfc_url.substring(0,pos) + lang + spfc_url.substring(pos+6);
    }
    pos = spfc_url.indexOf("<LANG2>");
    if (pos > 0) {
      String lang2 = translate("CNF_LANG_KEY2");
      if (lang2.equals("CNF_LANG_KEY2")) {
        lang2 = "en";
        System.out.println("Kein CNF_LANG_KEY2 definiert!");
      }
      spfc_url = spfc_url.substring(0,pos) + lang2 + spfc_url.substring(pos+7);
    }
    return spfc_url;
  }
}
