package kd.tmc.fpm.business.service.ie.gather.service.gather;

/**
 * 智能采集工作器：按一个采集方案执行一次采集
 */
public interface IGatherWorker {

    /**
     * 执行采集（手动或定时），采集结束后写入采集日志
     */
    void doWork();
}
