/*
 * Contract for main frame configuration that exposes the URL prefix of its configuration file.
 */
package com.mellavex.eweb.mainframe;

public interface MainFrameConfig {
    
    /**配置文件url前缀*/
    String getPath();
}
