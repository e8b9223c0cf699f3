package com.lo2.calendar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IcalDateFormatter {

		private DateFormat format;
		
		public IcalDateFormatter(String fmt) {
			this.format = new SimpleDateFormat(fmt);
		}
		
		/**
		 * SimpleDateFormat is not thread-safe and DEFAULT is shared, hence the synchronized
		 * methods.
		 */
		public synchronized String formatDate(Date date) {
			return this.format.format(date);
		}
		
		public synchronized Date parseDate(String date) throws ParseException {
			return this.format
			.parse(date);
		}
		
		/**
		 * kk counts hours 1 to 24, so half past midnight formats as 243000.
		 */
		private static final IcalDateFormatter DEFAULT
		= new IcalDateFormatter("yyyyMMdd'T'kkmmss'Z'");
		
		public static IcalDateFormatter getDefault() {
			return DEFAULT;
	}
}
