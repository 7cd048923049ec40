/*
 * Registry that maps a service interface to one shared implementation instance, filled once when
 * the class loads.
 */
package kd.mmc.pmpd.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.pmpd.mservice.api.BudgetBillSyncService;
import kd.mmc.pmpd.mservice.impl.BudgetBillSyncServiceImpl;

/**
 * 本模块微服务的获取入口：按接口返回其实现。
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(BudgetBillSyncService.class, new BudgetBillSyncServiceImpl());
    }

    /**
     * Returns null for an interface that was never registered; the result is an Object and must be
     * cast by the caller.
     */
    public static Object getService(Class<?> serviceClass) {
        return SERVICES.get(serviceClass);
    }
}
