package com.lo2.calendar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IcalDateFormatter {

		private DateFormat format;
		private DateFormat parseFormat;
		
		public IcalDateFormatter(String fmt) {
			this(fmt, fmt);
		}
		
		private IcalDateFormatter(String fmt, String parseFmt) {
			this.format = new SimpleDateFormat(fmt);
			this.parseFormat = new SimpleDateFormat(parseFmt);
		}
		
		/**
		 * SimpleDateFormat is not thread-safe and DEFAULT is shared, hence the synchronized
		 * methods.
		 */
		public synchronized String formatDate(Date date) {
			return this.format.format(date);
		}
		
		public synchronized Date parseDate(String date) throws ParseException {
			return this.parseFormat
			.parse(date);
		}
		
		/**
		 * HH counts hours 0 to 23, so half past midnight formats as 003000. Parsing keeps kk, which
		 * reads 00 and an older 24 alike as the first hour of that day.
		 */
		private static final IcalDateFormatter DEFAULT
		= new IcalDateFormatter("yyyyMMdd'T'HHmmss'Z'", "yyyyMMdd'T'kkmmss'Z'");
		
		public static IcalDateFormatter getDefault() {
			return DEFAULT;
	}
}
