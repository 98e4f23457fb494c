/*
 * Hands out per-thread DecimalFormat, DateFormat and SimpleDateFormat instances chosen by an enum
 * type. Each formatter kind lives in a static ThreadLocal that its private getter creates on first
 * use, so every thread builds its own formatter the first time it asks. Lookups hold the shared
 * read lock. refreshAllFormatters takes the write lock and nulls every ThreadLocal, so the next
 * lookup builds fresh instances; date formatters rebuilt this way use the default locale current
 * at that moment.
 */
package com.garrevik.weatherstationlibrary.Utilities;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Methods to facilitate the use of Date and Decimal formatters
 *
 */
public final class Formatters {

	/**
	 * Prevent instantiation
	 */
	private Formatters() {
		// Throwing here blocks instantiation even through reflection; every member is static.
		throw new AssertionError();
	}
	
	/**
	 * Each ThreadLocal stays null until its getter first runs and again after a refresh; each
	 * thread then gets its own formatter, because DecimalFormat and DateFormat instances are not
	 * synchronized.
	 */
	private static ThreadLocal<DecimalFormat> formatter_1deci = null;
	private static ThreadLocal<DecimalFormat> formatter_2deci = null;
	private static ThreadLocal<DecimalFormat> formatter_2deci_plus_minus = null;
	private static ThreadLocal<DecimalFormat> formatter_3deci = null;
	private static ThreadLocal<DecimalFormat> formatter_whole_num = null;
	private static ThreadLocal<DecimalFormat> formatter_scien_note = null;
	
	private static ThreadLocal<DateFormat> formatter_full_date_med_time = null;
	private static ThreadLocal<DateFormat> formatter_med_date_med_time = null;
	private static ThreadLocal<DateFormat> formatter_short_date_med_time = null;
	private static ThreadLocal<DateFormat> formatter_no_date_med_time = null;	
	
	private static ThreadLocal<SimpleDateFormat> formatter_short_date_short_time = null;
	private static ThreadLocal<SimpleDateFormat> formatter_year = null;
	
	/**
	 * Guards the cached formatters against concurrent refreshes
	 */
	private static final ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Lookups share the read lock so many threads can fetch at once. The write lock in
	 * refreshAllFormatters waits for them and blocks new lookups while the fields are cleared.
	 */
	private static final Lock read_lock = lock.readLock();
	private static final Lock write_lock = lock.writeLock();
	
	
	/**
	 * Get a DecimalFormatter
	 * 
	 * @param formatter_type Type of the requested DecimalFormatter
	 */
	public static DecimalFormat getDecimalFormatter(Enums.DecimalFormatterTypes formatter_type) {
		// The read lock is released in the finally block even when the switch throws, for example
		// with a NullPointerException on a null formatter_type.
		read_lock.lock();
		try {
			DecimalFormat return_formatter; 
			switch(formatter_type) {
			case WHOLE_NUMBER:
				return_formatter =  getWholeNum().get();
				break;
			case ONE_DECIMAL:
				return_formatter = get1Deci().get();
				break;
			case TWO_DECIMAL:
				return_formatter = get2Deci().get();
				break;
			case TWO_DECIMAL_PLUS_MINUS:
				return_formatter = get2DeciPlusMinus().get();
				break;
			case THREE_DECIMAL:
				return_formatter = get3Deci().get();
				break;
			case SCIENTIFIC_NOTATION:
				return_formatter = getScientificNotation().get();
				break;
			// Any enum value without its own case falls back to the two-decimal formatter.
			default:
				return_formatter = get2Deci().get();
				break;
			}
			
			// The caller gets the calling thread's own instance, so it should not be handed to
			// another thread.
			return return_formatter;
		} finally {
			read_lock.unlock();
		}
		
	}
	
	
	/**
	 * Get a DateFormatter
	 * 
	 * @param formatter_type Type of the requested DateFormatter
	 */
	public static DateFormat getDateFormatter(Enums.DateFormatterTypes formatter_type) {
		read_lock.lock();
		try {
			DateFormat return_formatter; 
			switch(formatter_type) {
			case FULL_DATE_MEDIUM_TIME:
				return_formatter =  getFullDateMediumTime().get();
				break;
			case MEDIUM_DATE_MEDIUM_TIME:
				return_formatter = getMediumDateMediumTime().get();
				break;
			case SHORT_DATE_MEDIUM_TIME:
				return_formatter = getShortDateMediumTime().get();
				break;
			case NO_DATE_MEDIUM_TIME:
				return_formatter = getNoDateMediumTime().get();
				break;
			// Types without a case fall back to medium date with medium time.
			default:
				return_formatter = getMediumDateMediumTime().get();
				break;
			}

			return return_formatter;
		} finally {
			read_lock.unlock();
		}
		
	}


	/**
	 * Get a SimpleDateFormatter
	 * 
	 * @param formatter_type Type of the requested DateFormatter
	 */
	public static SimpleDateFormat getSimpleDateFormatter(Enums.SimpleDateFormatterTypes formatter_type) {
		read_lock.lock();
		try {
			SimpleDateFormat return_formatter; 
			switch(formatter_type) {
			case SHORT_DATE_SHORT_TIME:
				return_formatter =  getShortDateShortTime().get();
				break;
			case YEAR:
				return_formatter =  getYear().get();
				break;
			// Types without a case fall back to short date with short time.
			default:
				return_formatter = getShortDateShortTime().get();
				break;
			}
			
			return return_formatter;
		} finally {
			read_lock.unlock();
		}
	}

	/**
	 * New format cache
	 * 
	 * @return Full date medium time formatter
	 */
	private static ThreadLocal<DateFormat> getFullDateMediumTime() {
		if(formatter_full_date_med_time == null) {
			formatter_full_date_med_time = new ThreadLocal<DateFormat>() {
				@Override protected DateFormat initialValue() {
					// getDateTimeInstance reads the default locale when each thread's instance is
					// built, not on every format call.
					return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
	            }
			};
			
		}
		return formatter_full_date_med_time;
	}
	
	/**
	 * New format cache
	 * 
	 * @return Medium date medium time formatter
	 */
	private static ThreadLocal<DateFormat> getMediumDateMediumTime() {
		if(formatter_med_date_med_time == null) {
			formatter_med_date_med_time = new ThreadLocal<DateFormat>() {
				@Override protected DateFormat initialValue() {
					return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	            }
			};
			
		}
		return formatter_med_date_med_time;
	}
	

	/**
	 * New format cache
	 * 
	 * @return Short date medium time formatter
	 */
	private static ThreadLocal<DateFormat> getShortDateMediumTime() {
		if(formatter_short_date_med_time == null) {
			formatter_short_date_med_time = new ThreadLocal<DateFormat>() {
				@Override protected DateFormat initialValue() {
					return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	            }
			};
			
		}
		return formatter_short_date_med_time;
	}
	
	/**
	 * New format cache
	 * 
	 * @return No date medium time formatter
	 */
	private static ThreadLocal<DateFormat> getNoDateMediumTime() {
		if(formatter_no_date_med_time == null) {
			formatter_no_date_med_time = new ThreadLocal<DateFormat>() {
				@Override protected DateFormat initialValue() {
					// getTimeInstance formats only the time of day, at medium length.
					return DateFormat.getTimeInstance(DateFormat.MEDIUM);
	            }
			};
			
		}
		return formatter_no_date_med_time;
	}
	
	
	/**
	 * New format cache
	 * 
	 * @return short date, short time formatter
	 */
	private static ThreadLocal<SimpleDateFormat> getShortDateShortTime() {
		if(formatter_short_date_short_time == null) {
			formatter_short_date_short_time = new ThreadLocal<SimpleDateFormat>() {
				@Override protected SimpleDateFormat initialValue() {
					// The platform's short date and time instance is cast so callers can use
					// SimpleDateFormat methods on it.
					return (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	            }
			};
			
		}
		return formatter_short_date_short_time;
	}
	
	/**
	 * New format cache
	 * 
	 * @return Year formatter
	 */
	private static ThreadLocal<SimpleDateFormat> getYear() {
		if(formatter_year == null) {
			formatter_year = new ThreadLocal<SimpleDateFormat>() {
				@Override protected SimpleDateFormat initialValue() {
					// Pattern yyyy prints the four-digit year in the default locale captured at
					// creation.
					return new SimpleDateFormat("yyyy", Locale.getDefault());
	            }
			};
			
		}
		return formatter_year;
	}

	
	/**
	 * New format cache
	 * 
	 * @return Scientific-notation decimal formatter
	 */
	private static ThreadLocal<DecimalFormat> getScientificNotation() {
		if(formatter_scien_note == null) {
			formatter_scien_note = new ThreadLocal<DecimalFormat>() {
				@Override protected DecimalFormat initialValue() {
					// One integer digit and two fractions in the mantissa: 12345 formats as
					// 1.23E4.
					return new DecimalFormat("0.00E0");
	            }
			};
			
		}
		return formatter_scien_note;
	}
	
	/**
	 * New format cache
	 * 
	 * @return Whole number formatter
	 */
	private static ThreadLocal<DecimalFormat> getWholeNum() {
		if(formatter_whole_num == null) {
			formatter_whole_num = new ThreadLocal<DecimalFormat>() {
				@Override protected DecimalFormat initialValue() {
					// No fraction digits, so values are rounded with DecimalFormat's default
					// half-even mode: 12.6 gives 13, and 0 still prints as 0.
					return new DecimalFormat("#");
	            }
			};
			
		}
		return formatter_whole_num;
	}
	
	/**
	 * New format cache
	 * 
	 * @return One decimal formatter
	 */
	private static ThreadLocal<DecimalFormat> get1Deci() {
		if(formatter_1deci == null) {
			formatter_1deci = new ThreadLocal<DecimalFormat>() {
				@Override protected DecimalFormat initialValue() {
					// At least one integer digit and exactly one fraction digit: 3.14159 gives
					// 3.1, and 0.05 gives a leading 0 before the point.
					return new DecimalFormat("#0.0");
	            }
			};
			
		}
		return formatter_1deci;
	}
	
	/**
	 * New format cache
	 * 
	 * @return Two decimal formatter
	 */
	private static ThreadLocal<DecimalFormat> get2Deci() {
		if(formatter_2deci == null) {
			formatter_2deci = new ThreadLocal<DecimalFormat>() {
				@Override protected DecimalFormat initialValue() {
					// Exactly two fraction digits with a mandatory integer digit: 7 gives 7.00.
					return new DecimalFormat("#0.00");
	            }
			};
			
		}
		return formatter_2deci;
	}
	
	/**
	 * New format cache
	 * 
	 * @return Two decimal formatter format cache plus minus values too
	 */
	private static ThreadLocal<DecimalFormat> get2DeciPlusMinus() {
		if(formatter_2deci_plus_minus == null) {
			formatter_2deci_plus_minus = new ThreadLocal<DecimalFormat>() {
				@Override protected DecimalFormat initialValue() {
					// The negative subpattern supplies only the minus prefix, and digits follow
					// the positive part. So 1.5 gives +1.50, -1.5 gives -1.50, and zero gets the
					// plus sign.
					return new DecimalFormat("+#0.00;-#");
	            }
			};
			
		}
		return formatter_2deci_plus_minus;
	}
	
	/**
	 * New format cache
	 * 
	 * @return Three decimal formatter format cache
	 */
	private static ThreadLocal<DecimalFormat> get3Deci() {
		if(formatter_3deci == null) {
			formatter_3deci = new ThreadLocal<DecimalFormat>() {
				@Override protected DecimalFormat initialValue() {
					// Exactly three fraction digits: 2.5 gives 2.500.
					return new DecimalFormat("#0.000");
	            }
			};
		}
		return formatter_3deci;
	}
	


	/**
     * Reset all cached formatters
     */
	public static void refreshAllFormatters() {
		// Holding the write lock keeps lookups from reading fields while they are being nulled.
		write_lock.lock();
		try {
			Formatters.refreshDateFormatters();
			Formatters.refreshDecimalFormatters();
		} finally {
			try {
				write_lock.unlock();
			} catch(IllegalMonitorStateException imse) {
				//Just continue
			}
		}
		
	}
	
	/**
	 * Reset the cached date formatters
	 */
	private static void refreshDateFormatters() {
		// Nulling only drops the cached ThreadLocal. Formatters already returned to callers keep
		// working, and the next lookup builds new ones from the current locale.
		formatter_year = null;
		formatter_full_date_med_time = null;
		formatter_med_date_med_time = null;
		formatter_short_date_short_time = null;
		formatter_short_date_med_time = null;
		formatter_no_date_med_time = null;
	}

	/**
	 * Reset the cached decimal formatters
	 */
	private static void refreshDecimalFormatters() {
		// All six decimal caches are cleared, matching the six decimal ThreadLocal fields declared
		// above.
		formatter_1deci = null;
		formatter_2deci = null;
		formatter_scien_note = null;
		formatter_whole_num = null;
		formatter_3deci = null;
		formatter_2deci_plus_minus = null;
	}
}
