/*
 * Handles an uncaught exception in an activity. It reports the exception to Crashlytics through
 * ManagerCrashlytics and writes the message and full stack trace to an error file under the
 * exceptions folder. It then starts a chosen activity and kills the process. The constructor
 * builds the relative file name and the absolute exceptions folder path once, so the handler does
 * no path work at crash time. The static executeActionUncaughtException repeats the logging,
 * launch and kill steps without the Crashlytics report, for code that catches an exception itself.
 */
package com.bratator.utils.ManageException;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.bratator.utils.FireBase.ManagerCrashlytics;
import com.bratator.utils.GestionLog;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ExceptionHandlerActivityGlobal  implements Thread.UncaughtExceptionHandler
{
	// Activité en cour lors de l'exception
	private Context context;
	// Activité à lancer après l'exception
	private Class classCrashStart;
	// Nom du fichier dans lequel on sauvegarde l'exception
	private String fileNameError;
	/**
	 * Holds whatever default handler was installed when this object was built, read before any
	 * replacement.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUEH;
	/**
	 * Absolute path of the exceptions folder inside the error log folder; used to check whether
	 * saved exception files exist.
	 */
	private String pathFolderException;

	public ExceptionHandlerActivityGlobal(Context contextIn, String fileNameIn, Class classCrashStartIn)
	{
		mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		context = contextIn;
		// The stored name is relative to the log folder, e.g. "crash.txt" becomes
		// "Exceptions/crash.txt".
		fileNameError = ExceptionConstants.FOLDER_EXCEPTIONS + fileNameIn;
		classCrashStart = classCrashStartIn;
		pathFolderException = GestionLog.getPathFolderLogError() + ExceptionConstants.FOLDER_EXCEPTIONS;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		ManagerCrashlytics.sendException(context, e);
		// The stack trace is printed into an in-memory writer so it can follow the message in one
		// report; a null getMessage becomes the text "null" through string concatenation.
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String errorReport = e.getMessage() + "\n\n" + result.toString();
		GestionLog.logError("uncaughtException " + context.getClass().getName() + " : " + errorReport, fileNameError);
		// The launch must come before killProcess, since no later statement runs once the process
		// is gone.
		Intent intent = new Intent (context, classCrashStart);
		context.startActivity(intent);
		Process.killProcess(Process.myPid());
		// Exit status 10 is reached only if killProcess has not already ended the process.
		System.exit(10);
	}

	/**
	 * return true si le dossier des exceptions contient des fichiers sinon false
	 */
	private boolean existeExceptionsFiles()
	{
		// Returns true only when the folder exists and lists at least one entry; a path that is
		// not a readable directory makes listFiles return null, so the result is false.
		File folderExceptions = new File(pathFolderException);
		if(folderExceptions.exists() && folderExceptions.listFiles() != null)
		{
			GestionLog.log("folderExceptions.listFiles().length = "+folderExceptions.listFiles().length);
			if (folderExceptions.listFiles().length > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the instance handler, fileNameError is used exactly as given, without the exceptions
	 * folder prefix, and nothing is sent to Crashlytics.
	 */
	public static void executeActionUncaughtException(Throwable e, Context context, String fileNameError, Class classCrashStart)
	{
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String errorReport = e.getMessage() + "\n\n" + result.toString();
		GestionLog.logError("uncaughtException " + context.getClass().getName() + " : " + errorReport, fileNameError);
		Intent intent = new Intent (context, classCrashStart);
		context.startActivity(intent);
		Process.killProcess(Process.myPid());
		System.exit(10);
	}

}
