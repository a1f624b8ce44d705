/*
 * Queues shell steps that write a recovery command file and then reboot into recovery, carried out
 * by one background thread shared by all instances through static fields. Each constructor stores
 * the handler and, when they are still null, creates the shared queue and starts the worker;
 * update() then appends steps. The worker removes steps in order, runs each through RootUtils and
 * posts the title with OK or FAIL to the handler. When the queue is empty it sleeps a second
 * between checks and posts "All done!" once after each batch.
 */
package com.obvitix.updatercore.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.obvitix.updater.utils.RootUtils;

import java.util.Vector;

public class UpdateCommander extends Thread 
{
	private static final String TAG = UpdateCommander.class.getSimpleName();
	// a Vector, as onStart adds on the main thread while the worker thread takes
	static Vector<Command> commands;
	Context context;
	static Thread worker;
	static Handler handler;
	public UpdateCommander(Context ctx)
	{
		init_commands(ctx, null);
		context = ctx;
	}
	
	public UpdateCommander(Context ctx, Handler handler)
	{
		init_commands(ctx, handler);
		context = ctx;
		
	}
	
	private void init_commands(Context ctx, Handler handler)
	{
		// handler is static, so each new instance replaces the handler every queued step reports
		// to.
		this.handler = handler;
		if(commands == null)
			commands = new Vector<Command>();
		if(worker == null)
		{
			// Only the first instance starts a thread, and that thread runs the first instance's
			// run(), so the first instance's context is the one used to reach PowerManager.
			worker = new Thread(this);
			worker.start();
		}
	}
	
	static class Command
	{
		String title;
		String command;
		
		public Command(String title, String command) {
			super();
			this.title = title;
			this.command = command;
		}
		
		public String getCommand() {
			return command;
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setCommand(String command) {
			this.command = command;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		
	}
	@Override
	public void run()
	{
		boolean once = false;
		try
		{
			while(worker != null)
			{
				if(!commands.isEmpty())
				{
					once = true;
					Command c =commands.remove(0);
					// The step is picked by title, so a step titled "reboot" reboots into recovery
					// and its command string is not run.
					if("reboot".equals(c.getTitle()))
					{
						PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
						pm.reboot("recovery");
					}
					else
					{
						RootUtils.CommandResult ret =RootUtils.runCommandForResult( c.getCommand(), false);
						Message msg = Message.obtain();
						if(handler != null)
						{
							if(ret.success)
								msg.obj = c.getTitle()+" OK";
							else
								msg.obj =c.getTitle() +" FAIL";
							handler.sendMessage(msg);
						}
						Log.d(TAG, ret+"");
					}
					
				}
				else
				{
					// Clearing once sends "All done!" a single time per drained batch instead of
					// every idle second.
					if(handler != null && once)
					{
						once = false;
						Message msg = Message.obtain();
						msg.obj = "All done!";
						handler.sendMessage(msg);
					}
					Thread.sleep(1000);
				}
			}
			
		}catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	public void update(String updateZipPath)
	{
		Log.i(TAG, "updateZipPath = "  + updateZipPath);
		
		// A null or empty path skips writing the command file, so only the reboot step is queued.
		if(updateZipPath != null && !"".equals(updateZipPath))
		{
			commands.add(new Command("mkdir", "mkdir -p /cache/recovery"));
			commands.add(new Command("rm", "rm /cache/recovery/command"));
			commands.add(new Command("echo", "echo 'boot-recovery' >> /cache/recovery/command"));
			// escape single quotes so the path stays inside the quoted shell argument
			commands.add(new Command("echo", "echo '--update_package="+updateZipPath.replace("'", "'\\''")+"' >> /cache/recovery/command"));
		}
		// The reboot is added last and the worker removes from index 0, so it runs after the
		// command-file steps.
		commands.add(new Command("reboot", "reboot recovery"));
	}
	
}
