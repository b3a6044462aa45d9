/*
 * When it receives a broadcast, records boot as completed and passes the intent's action and
 * extras to ServiceMails and ServiceSynchro. It also flags the home view to recheck settings and
 * queues a connection update; any exception is dropped.
 */
package com.bratator.FacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bratator.FacilotabS.gestionViews.ViewAccueil;
import com.bratator.FacilotabS.util.ActionsThread;
import com.bratator.utils.SharedInfosPrefs;

public class ReceiverBootCompleted extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			SharedInfosPrefs.setBootCompleted(true, context);
			
			prepareService(context, ServiceMails.class, intent);
			prepareService(context, ServiceSynchro.class, intent);
			
			ViewAccueil.needCheckSettings = true ;
			FullScreenMainActivity.addAction(ActionsThread.TActionView.updateConnexion);
		}catch(Exception exception){
		}
	}
	
	private void prepareService(Context context, Class<?> class_service, Intent intent) {
		Intent it = new Intent(context, class_service) ;
		// Copying the action and extras gives each service the same command as the broadcast.
		it.setAction(intent.getAction()) ;	
		Bundle b = intent.getExtras() ;
		if(b != null)
			it.putExtras(b) ;
		context.startService(it);
	}
}
