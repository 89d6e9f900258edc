/*
 * Contract for a service that supplies the main frame configuration as a DOM document.
 */
package com.mellavex.eweb.mainframe;

import org.w3c.dom.Document;

public interface MainFrameConfigService {

    /**
     * 主框架配置信息获取
     * 
     * @throws Exception
     */
    Document getMainframeDoc() throws Exception;

}
