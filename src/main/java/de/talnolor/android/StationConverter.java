/*
 * Converts between the app's StopLocation and TalnolorTime values and the nativeref stop, name,
 * date and time types. Methods that take a native DateTime, TripDate or StationName read its
 * fields and then release it, so callers must not use that object afterwards.
 */
package de.talnolor.android;

import de.talnolor.j2me.TalnolorTime;
import de.talnolor.j2me.LocaleTimeUtil;
import de.talnolor.j2me.StopLocation;
import de.talnolor.nativeref.AddressStop;
import de.talnolor.nativeref.DateTime;
import de.talnolor.nativeref.PlaceStop;
import de.talnolor.nativeref.StationName;
import de.talnolor.nativeref.StationStop;
import de.talnolor.nativeref.StopRef;
import de.talnolor.nativeref.TripDate;

import java.util.Calendar;

public class StationConverter {
	public static int encodeDateTime(DateTime time){
		int result = -1;
		if (time != null){
			// For day 1 at 14:30 this gives 1430 + 2400 = 3830. A null time gives -1.
			result = time.getHour() * 100 + time.getMinute() + time.getDay() * 2400;
			time.release();
		}
		return result;
	}
	
	public static int encodeDate(TripDate date){
		TalnolorTime result = new TalnolorTime();
		result.setField(Calendar.DATE, date.getDay());
		// The native month is 1-based and Calendar months are 0-based, hence the minus one.
		// decodeDate adds the one back.
		result.setField(Calendar.MONTH, date.getMonth() - 1);
		result.setField(Calendar.YEAR, date.getYear());
		date.release();
		return LocaleTimeUtil.toDayNumber(result);
	}
	
	public static StopRef toStop(StopLocation location){
		StopRef result = null;
		// A type index other than 1, 2, 3 or 98 returns null. Type 98 becomes a PlaceStop labelled
		// with the translated LOC_CURRENT text.
		switch(location.getTypeIndex()){
		case 1:
			result = new StationStop(location.getLocationId(), location.getX(), location.getY(), toName(location.getName()));
			break;
		case 2:
			result = new PlaceStop(location.getX(), location.getY(), toName(location.getName()));
			break;
		case 3:
			result = new AddressStop(location.getX(), location.getY(), toName(location.getName()));
			break;
		case 98:
			result = new PlaceStop(location.getX(), location.getY(), toName("<<< " + LocaleTimeUtil.translate("LOC_CURRENT") + " >>>"));
			break;
		}
		return result;
	}
	
	public static StationName toName(String name){
		return new StationName(name, -2);
	}

	public static TripDate decodeDate(TalnolorTime date){
		// The value packs day, month and year as DDMMYYYY. For day 5, Calendar month 2 and year Y
		// it is 5000000 + 30000 + Y. The day term stays within int range, since 31 × 1000000 is
		// 31000000.
		long value = (date.getField(Calendar.DATE) * 1000000) + ((date.getField(Calendar.MONTH)+1) * 10000) + date.getField(Calendar.YEAR);
		return new TripDate(value);
	}
	
	public static StopLocation fromStop(StationStop station){
		StopLocation result = new StopLocation(StationConverter.readName(station.getName()), (int)station.getId(), (int)station.getX(), (int)station.getY());
		result.setTypeIndex(1);
		return result;
	}
	
	public static String readName(StationName name){
		String result = name.getText(-2);
		name.release();
		return result;
	}
	
	/**
	 * A duration in minutes, (day * 24 + hour) * 60 + minute. The DateTime is released here.
	 */
	public static int toDuration(DateTime time){
		// For day 1, hour 2, minute 5 this is (24 + 2) × 60 + 5 = 1565.
		int result = (time.getDay() * 24 + time.getHour()) * 60 + time.getMinute();
		time.release();
		return result;
	}
	
	public static DateTime decodeTime(TalnolorTime date){
		return new DateTime(LocaleTimeUtil.toTimeValue(date) * 100);
	}
}
