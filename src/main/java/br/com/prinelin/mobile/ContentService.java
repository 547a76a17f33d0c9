/*
 * Foreground service that runs one transfer through TransferEngine.execute under a partial wake
 * lock capped at six hours; the completion callback releases the lock, detaches the notification
 * and stops the service.
 */
package br.com.prinelin.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ContentService extends Service {
 private AtomicBoolean stop;
 private PowerManager.WakeLock wake;

 @Override public IBinder onBind(Intent intent){return null;}

 @Override public int onStartCommand(Intent intent,int flags,int id){
  TransferEngine.channel(this);startForeground(TransferEngine.NOTICE,TransferEngine.notification(this));
  // A repeated start only re-posts the foreground notice, so no second transfer begins; onDestroy
  // cancels through this same flag.
  if(stop!=null)return START_REDELIVER_INTENT;stop=new AtomicBoolean();
  wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
    "Armageddon:content");wake.acquire(6L*60*60*1000);
  TransferEngine.execute(this,stop,()->{if(wake!=null&&wake.isHeld())wake.release();
   stopForeground(STOP_FOREGROUND_DETACH);stopSelf();});return START_REDELIVER_INTENT;
 }

 @Override public void onDestroy(){ContentTransfer.cancel(stop);if(wake!=null&&wake.isHeld())wake.release();super.onDestroy();}
}
