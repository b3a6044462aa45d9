/*
 * Handles an uncaught exception raised in a service. It writes the message and stack trace to an
 * error file under the exceptions folder, then kills the process. Unlike the activity handler, it
 * sends no Crashlytics report and starts no activity.
 */
package com.bratator.utils.ManageException;

import android.app.Service;
import android.content.Context;
import android.os.Process;

import com.bratator.utils.GestionLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ExceptionHandlerServiceGlobal implements Thread.UncaughtExceptionHandler
{
	// Service en cours lors de l'exception
	private Context context;
	// Nom du fichier dans lequel on sauvegarde l'exception
	private String fileNameError;

	public ExceptionHandlerServiceGlobal(Service contextIn, String fileNameIn)
	{
		context = contextIn;
		// A name such as "svc.txt" is stored as "Exceptions/svc.txt", relative to the log folder.
		fileNameError = ExceptionConstants.FOLDER_EXCEPTIONS + fileNameIn;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String errorReport = e.getMessage() + "\n\n" + result.toString();
		GestionLog.logError("uncaughtException " + context.getClass().getName() + " : " + errorReport, fileNameError);
		// No code after this is expected to run; System.exit is the fallback with status 10.
		Process.killProcess(Process.myPid());
		System.exit(10);
	}
}
