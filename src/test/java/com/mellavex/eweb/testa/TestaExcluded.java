package com.mellavex.eweb.testa;

import org.springframework.stereotype.Component;

/** config/typefilter.properties 中列出，不应成为 web 上下文的 bean */
@Component("testaExcluded")
public class TestaExcluded {
}
