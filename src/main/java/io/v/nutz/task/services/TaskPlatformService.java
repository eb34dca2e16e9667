/*
 * Thin wrapper over the Quartz manager: add schedules a job class under a name and group, and
 * delete removes it by the same pair.
 */
package io.v.nutz.task.services;

import org.nutz.integration.quartz.QuartzJob;
import org.nutz.integration.quartz.QuartzManager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.quartz.JobKey;

/**
 * 在 Quartz 调度器中添加和删除定时任务
 */
@IocBean
public class TaskPlatformService {

    @Inject
    private QuartzManager quartzManager;

    /**
     * 按 cron 调度 jobClass, data(JSON) 的各项放入任务数据
     */
    public void add(String name, String group, String jobClass, String cron, String note, String data) {
        QuartzJob job = new QuartzJob();
        job.setJobName(name);
        job.setJobGroup(group);
        job.setClassName(jobClass);
        job.setCron(cron);
        job.setComment(note);
        // data is a JSON string whose entries become the job's data map; QuestionRaffleJob reads
        // questionId and raffleTime from it.
        job.setDataMap(data);
        quartzManager.add(job);
    }

    public boolean delete(String name, String group) {
        return quartzManager.delete(new JobKey(name, group));
    }
}
