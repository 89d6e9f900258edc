/*
 * Spring converter bean that turns request strings into Calendar values by delegating to
 * StrFunc.parseCalendar with a null second argument.
 */
package com.mellavex.eweb.format;

import com.mellavex.util.StrFunc;

import java.util.Calendar;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class StringCalendarConverter implements Converter<String, Calendar> {

    public Calendar convert(String sSrc) {
        return StrFunc.parseCalendar(sSrc, null);
    }

}
