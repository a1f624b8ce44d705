/*
 * Mutable, Serializable holder for the progress of a backup or restore step: the total and current
 * task numbers, a sum and a count within the current task, and the label of the item being
 * processed.
 */
package com.obvitix.updater.backup.domain;

import java.io.Serializable;

/**
 * Define current task progress status.
 * <p>
 * Task includes backup, restore.
 * Status: current and total task.
 * </p>
 */
public class ProgressStatus implements Serializable {

	private int total_task;
	private int current_task;
	/**
	 * No relation between the sum and the count is enforced here.
	 */
	private int current_task_sum;
	private int current_task_count;
	private String backup_item;
	
	/**
	 * No argument is checked, so current may exceed total and any value may be negative.
	 */
	public ProgressStatus(int total_task, int current_task,int current_task_sum , int current_task_count, String backup_item) {
		
		this.total_task = total_task;
		this.current_task = current_task;
		this.current_task_sum = current_task_sum;
		this.current_task_count = current_task_count;
		this.backup_item = backup_item;
	}
	
	/**
	 * Leaves the sum and the count at their default of 0.
	 */
	public ProgressStatus(int total_task, int current_task,String backup_item) {
		
		this.total_task = total_task;
		this.current_task = current_task;
		this.backup_item = backup_item;
	}
	
	public int getTotal_task() {
		return total_task;
	}
	public void setTotal_task(int total_task) {
		this.total_task = total_task;
	}
	public int getCurrent_task() {
		return current_task;
	}
	public void setCurrent_task(int current_task) {
		this.current_task = current_task;
	}
	public int getCurrent_task_sum() {
		return current_task_sum;
	}

	public void setCurrent_task_sum(int current_task_sum) {
		this.current_task_sum = current_task_sum;
	}

	public int getCurrent_task_count() {
		return current_task_count;
	}

	public void setCurrent_task_count(int current_task_count) {
		this.current_task_count = current_task_count;
	}

	public String getBackup_item() {
		return backup_item;
	}
	public void setBackup_item(String backup_item) {
		this.backup_item = backup_item;
	}
}
