package resolver;

import dns.DnsResult;

/**
 * 域名解析器接口类
 */
public interface Resolver<T extends DnsResult> {

    /**
     * 域名解析, 阻塞式, 非线程安全方法
     *
     * @param domain   域名
     * @return DnsResult 解析结果
     */
    T resolve(final String domain);

    /**
     * 域名解析尝试次数, 需在域名解析后调用, 否则结果未定义
     *
     * @return 尝试次数
     */
    int getRetryCount();

}
