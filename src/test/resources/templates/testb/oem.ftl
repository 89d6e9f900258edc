testb view ${RequestParameters.who}
