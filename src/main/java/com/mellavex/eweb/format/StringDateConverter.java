/*
 * Spring converter bean that turns strings into Date values by parsing them as a Calendar first
 * and taking its time.
 */
package com.mellavex.eweb.format;

import com.mellavex.util.StrFunc;

import java.util.Calendar;
import java.util.Date;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class StringDateConverter implements Converter<String, Date> {

    public Date convert(String str) {
        Calendar calendar = StrFunc.parseCalendar(str, null);
        // A null Calendar from the parser becomes a null Date instead of a call on null.
        return calendar == null ? null : calendar.getTime();
    }
}
