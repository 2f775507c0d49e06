/*
 * Turns timestamps into coarse relative labels: diff classifies a time as today, yesterday or
 * older, and getDate builds an "ago" string from the minutes, hours and days elapsed until now.
 */
package com.briterex.main.helpers;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DateHelper {
    /**
     * Returns 0 for today, -1 when the time falls on the day before today (same year and
     * day-of-year), and -2 otherwise, including future days. Yesterday is found by moving the
     * current calendar back one day, so a time on 31 December counts as yesterday on 1 January.
     */
    public static byte diff(long milliseconds) {
        if(DateUtils.isToday(milliseconds)) {
            return 0;
        } else {
            Calendar cal1 = Calendar.getInstance();
            cal1.add(Calendar.DAY_OF_YEAR, -1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(milliseconds);
            if(cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                return -1;
            } else {
                return -2;
            }
        }
    }



    /**
     * The first matching bucket wins. Example: 90 minutes ago gives hours 1, so "1 hr ago."; 45
     * days gives 45/30 = 1, so "1 month ago."; 3 minutes gives "Minute ago."; a future time makes
     * every value negative and returns an empty string.
     */
    public static String getDate(long milliSeconds) {


        System.out.println("getDate : "+milliSeconds);
        Calendar calender = Calendar.getInstance();
        calender.setTimeInMillis(milliSeconds);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(
                        System.currentTimeMillis() - calender.getTimeInMillis()
                );
        long hours = TimeUnit.MILLISECONDS.toHours(
                System.currentTimeMillis() - calender.getTimeInMillis()
        );
        long days = TimeUnit.MILLISECONDS.toDays(
                System.currentTimeMillis() - calender.getTimeInMillis()
        );


        if(minutes >= 0 && minutes < 5){
            return "Minute ago.";
        }
        else if(minutes >= 5 && hours < 1){
            return minutes +" minute ago.";
        }
        else if(hours >= 1 && hours < 24){
            return hours+" hr ago.";
        }
        else if(days >= 1 && days < 30){
            return days+" days ago.";
        }
        else if(days >= 30 && days < 365){
            return days/30+" month ago.";
        }
        else if(days >= 365){
            return " year ago.";
        }
        return "";
    }

}
