package io.github.eldarix.utils;

import java.io.IOException;

/**
 * web-server中的原子服务函数。
 * 不建议进行长时间阻塞
 */
public interface WebFunc {
    /**
     * 服务调用
     * @param resp 请求内容，同时可调整返回状态，返回数据，服务头等信息。
     * @param uo 服务地址的数据
     * @return WebLoad，可以为null
     * @throws IOException 服务异常
     */
    WebLoad execute(WebLoad resp, Object uo) throws IOException;
}
