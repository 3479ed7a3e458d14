/*
 * Turns a back-end date-time digit string into a java.util.Date.
 */
package com.sap.kw.access;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Performs general formatting tasks.
 */
public class KwFormatter extends KwStatics {
    /**
     * Converts internal date to java date format.
     * @param r3Date R/3 date format
     * @return converted date
     */
    public static Date toDate(String r3Date) {
        GregorianCalendar jCal = new GregorianCalendar();
        // The earliest possible change date makes the calendar Gregorian for every year, so early
        // years are not computed with Julian rules.
        jCal.setGregorianChange(new Date(Long.MIN_VALUE));
        Date jDate = null;
        
        // Null, empty or NIL input yields the epoch, Date(0), never null.
        if (r3Date == null || r3Date.length() == 0 || r3Date.equals(NIL) ) {
            jDate = new Date(0);
        } 
        else {  
            // Digits are read as yyyyMMddHHmmss, two at a time from the right: a value ending in
            // 123456 gives sec 56, min 34, hour 12. Non-digit input makes parseLong throw.
            long dt = Long.parseLong(r3Date);
            int sec = (int)(dt % 100);
            dt /= 100;
            
            int min = (int)(dt % 100);
            dt /= 100;
            
            int hour = (int)(dt % 100);
            dt /= 100;
            
            int day = (int)(dt % 100);
            dt /= 100;
            
            int month = (int)(dt % 100); month--; // Calendar months are zero-based
            dt /= 100;
            
            int year = (int) dt;
            
            jCal.set(year, month, day, hour, min, sec);
            jCal.set(GregorianCalendar.MILLISECOND, 0);
            jDate = jCal.getTime();        
       }
       
       return jDate;
    }
}
