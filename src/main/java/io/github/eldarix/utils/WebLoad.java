package io.github.eldarix.utils;

import java.util.List;
import java.util.Map;

/**
 * WebServer 传输数据结构，以及相关状态保存对象。
 */
public class WebLoad{
	public boolean preOrPost = false;
	public boolean filtering = false;
	public List<String> headers = null; //返回头，名与值依次排列
	public Object data = null; //返回数据，如 String、byte[]
	public int status = -1; //传入，默认为-1，可以设置其他状态：http-status
	public String req_url = null; //传入，请求资源位置
	/**
	 * SimpleWebServer fills String handler parameters from here by parameter name. A missing key
	 * gives null.
	 */
	public Map<String, String> url_params = null; //路径提取的参数.
	public Map<String, String> req_headers = null; //传入
	public String req_data = null;	//传入 - 请求数据
	public String req_query = null; //传入 - 协议query数据
	public String req_method = null; //传入 - 协议method数据
	public String req_addr = null; //传入，请求来源 ip:port
	public String req_host = null; //传入，请求主机host
}
