/*
 * Runs StartupForCs.load() at a fixed rate on a thread pool, optionally once right away, with the
 * first scheduled run aligned to a given time of day.
 */
package cn.melneria.whoisfront.publisher;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class StartupSchedule {
	
	/**
	 * 从oss中加载文件并定时调度
	 * @param needStartTaskNow 是否立即执行任务
	 * @param firstScheduleTime 首次调度的时间，格式为"HH:mm:ss"
	 * @param delayTime 任务调度的时间间隔，单位毫秒
	 * @param poolSize 线程池大小
	 */
	public static void loadFileFromOssSchedule(boolean needStartTaskNow, String firstScheduleTime, long delayTime, int poolSize){
		// 是否需要立即执行任务
		if (needStartTaskNow) {
			try {
				StartupForCs.load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		long initDelay = 0;
		if (StringUtils.isBlank(firstScheduleTime)) {
			initDelay = delayTime;
		} else {
			// Example: at 10:00 with a first time of 09:00:00 and delayTime 86,400,000, the raw
			// delay is -3,600,000, so the first run comes 82,800,000 ms later, at 09:00 the next
			// day. A time that fails to parse gives 0 here and a negative delay, which the
			// executor treats as zero.
			initDelay = getTimeMillis(firstScheduleTime) - System.currentTimeMillis();
			initDelay = initDelay > 0 ? initDelay : delayTime + initDelay;
		}
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(poolSize);
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// Catching here keeps the schedule alive, because a task that throws from
				// scheduleAtFixedRate is not run again.
				try {
					StartupForCs.load();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, initDelay, delayTime, TimeUnit.MILLISECONDS);
	}

	/**
	 * 从oss中加载文件并定时调度
	 * @param needStartTaskNow 是否立即执行任务
	 * @param firstScheduleTime 首次调度的时间，格式为"HH:mm:ss"
	 * @param delayTime 任务调度的时间间隔，单位毫秒
	 */
	public static void loadFileFromOssSchedule(boolean needStartTaskNow, String firstScheduleTime, long delayTime){
		loadFileFromOssSchedule(needStartTaskNow, firstScheduleTime, delayTime, 1);
	}
	
	private static long getTimeMillis(String time) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = null;
		try {
			// Joins today's date with the given time; a parse failure returns 0.
			curDate = dateFormat.parse(dayFormat.format(new Date()) + " " + time);
			return curDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
