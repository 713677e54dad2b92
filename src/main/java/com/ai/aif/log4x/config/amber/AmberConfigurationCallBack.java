/*
 * Receives new log4x.yaml content pushed by Amber and rebuilds the active configuration from that
 * stream through the configuration factory singleton. It then logs the configuration the manager
 * now holds.
 */
package com.ai.aif.log4x.config.amber;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.config.ConfigurationFactory;
import com.ai.aif.log4x.logging.tinylog.Logger;

import java.io.InputStream;

/**
 * amber实时刷新文件的回调
 */
@AmberUpdate("log4x.yaml")
public class AmberConfigurationCallBack implements IAmbUpListener {

    @Override
    public void reload(InputStream inputStream) {
        // 用新的配置内容重新加载配置
        ConfigurationFactory.getInstance().reconfigure(inputStream);
        Logger.info("========refresh config===========");
        // 刷新配置之后，打印配置数据
        Configuration config = Log4xManager.config();
        // The configuration is read back from the manager, not from the stream, so the log shows
        // what reconfigure actually put in place.
        Logger.info(config);
    }

}
