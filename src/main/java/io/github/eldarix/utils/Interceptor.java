package io.github.eldarix.utils;

/**
 * java 方法调用监视器Agent。
 */
public interface Interceptor {
	/**
	 * 是否需要使用给接口进行拦截检查
	 * @param className 检查的class内部名
	 * @return 是否需要对本class内的method进行检查
	 */
	public boolean withClass(String className);
	
	/**
	 * 检查方法调用是否需要监控
	 * @param className
	 * @param method
	 * @return >0则根据flags进行
	 */
	public int withMethod(String className, String method,  String descriptor, String signature);
	
	/**
	 * 覆盖标志
	 */
	public static final int C_OVERWRITE = 1;
	
	/**
	 * 停止标志
	 */
	public static final int C_STOP = 2;
	
	/**
	 * 如果为此值，则忽略本次方法调用,参数检查时可使用
	 */
	public static final int C_SKIP = 4;
	
	/**
	 * 是否对本次调用进行处理
	 * @param call 调用信息
	 */
	public boolean filterCall(Calling call);
	
	/**
	 * 在调用前预处理
	 * @return 调用标识
	 */
	public int preCall(Calling call);
	/**
	 * 调用后续处理；进行匹配，值检查等
	 * @return 调用标识
	 */
	public int postCall(Calling call);
	
}
