/*
 * Converts date text between patterns and reshapes Date and Calendar values, always using the
 * device's default locale. Each method builds fresh SimpleDateFormat objects per call, so no
 * formatter state is shared between calls. The parsing methods let ParseException escape and
 * assume that parse returns a date.
 */
package com.rentanor.handlers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.util.Calendar
import java.util.Date
import java.util.Locale

class HandlerDateTime {
    @Throws(ParseException::class)
    fun convertDateFormat(dateString: String, currentFormat: String, resultFormat: String): String {
        val currentSdf = SimpleDateFormat(currentFormat, Locale.getDefault())
        val resultSdf = SimpleDateFormat(resultFormat, Locale.getDefault())

        // Parse the date string in the current format
        val date = currentSdf.parse(dateString)!!

        // Format the date in the result format
        return resultSdf.format(date)
    }

    @Throws(ParseException::class)
    fun extractDateTime(dateTime: String): Pair<String,String> {
        val mySQLSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val timeSdf = SimpleDateFormat("hh:mmaa", Locale.getDefault())

        // Parse the date string in the current format
        val date = mySQLSdf.parse(dateTime)!!

        // Format the date in the result format
        return Pair(dateSdf.format(date), timeSdf.format(date))
    }

    fun extractDate(date: Date): String {
        val mySQLSdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return mySQLSdf.format(date)
    }

    fun truncateHour(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        // Calendar.HOUR is the 12-hour field, so only the hour within the current AM or PM half is
        // zeroed: 15:30 gives 12:30, and minutes, seconds and milliseconds are kept.
        cal.set(Calendar.HOUR,0)
        return cal.time
    }

    fun getDayOfWeek(calendar: Calendar): String {
        // Maps the Calendar constant to the java.time name in title case, so SATURDAY becomes
        // "Saturday". The English name is returned whatever the locale.
        return when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> DayOfWeek.SUNDAY.name.lowercase().replaceFirstChar { it.uppercase() }
            Calendar.MONDAY -> DayOfWeek.MONDAY.name.lowercase().replaceFirstChar { it.uppercase() }
            Calendar.TUESDAY -> DayOfWeek.TUESDAY.name.lowercase().replaceFirstChar { it.uppercase() }
            Calendar.WEDNESDAY -> DayOfWeek.WEDNESDAY.name.lowercase().replaceFirstChar { it.uppercase() }
            Calendar.THURSDAY -> DayOfWeek.THURSDAY.name.lowercase().replaceFirstChar { it.uppercase() }
            Calendar.FRIDAY -> DayOfWeek.FRIDAY.name.lowercase().replaceFirstChar { it.uppercase() }
            Calendar.SATURDAY -> DayOfWeek.SATURDAY.name.lowercase().replaceFirstChar { it.uppercase() }
            else -> DayOfWeek.MONDAY.name.lowercase().replaceFirstChar { it.uppercase() } // Handle any unexpected values
        }
    }
}
