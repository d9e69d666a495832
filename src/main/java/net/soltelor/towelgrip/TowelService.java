/*
 * Runs a timed exercise session as a foreground service, speaking cues through text-to-speech and
 * counting down sets and breaks. Commands arrive as intents from the activity's script bridge; the
 * start command sets the plan and resets progress. A single main-looper handler carries both the
 * once-per-second tick runnable and the delayed callbacks that end each spoken cue, so all
 * progress state is changed on that one thread. While a cue is being spoken, isAnnouncing holds
 * the ticks back. Each step is reported to the page through MainActivity, and is also posted as a
 * notification when the activity is not in the foreground.
 */
package net.soltelor.towelgrip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

/**
 * TOWEL GRIP フォアグラウンドサービス
 *
 * バックグラウンド中も前面サービスとして動作し
 * TTSガイドとタイマーを継続する。
 */
public class TowelService extends Service implements TextToSpeech.OnInitListener {

    private static final String TAG = "TowelService";
    private static final String CHANNEL_ID = "towel_grip_channel";
    /**
     * The foreground notification and the status notifications share this ID, so each status
     * update replaces the visible notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // Intent アクション定義
    public static final String ACTION_START  = "net.soltelor.towelgrip.action.START";
    public static final String ACTION_PAUSE  = "net.soltelor.towelgrip.action.PAUSE";
    public static final String ACTION_RESUME = "net.soltelor.towelgrip.action.RESUME";
    public static final String ACTION_STOP   = "net.soltelor.towelgrip.action.STOP";

    private TextToSpeech tts;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * These defaults apply until a start command supplies its extras.
     */
    private int setMinutes = 2;
    private int minuteSeconds = 60;
    private int totalRounds = 3;

    private boolean isRunning = false;
    private boolean isPaused = false;
    private boolean isStopped = false;
    private int currentRound = 1;
    private int remainingSeconds = 0;
    private boolean isBreak = false;
    /**
     * Stays true from the start of a cue until speak's completion runs, and ticks wait while it is
     * set.
     */
    private boolean isAnnouncing = false;

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick that finds the session paused or stopped returns without posting again, which
            // ends the loop until resume or a cue completion posts a new tick.
            if (!isRunning || isPaused || isStopped) return;
            if (isAnnouncing) {
                // Checks again every 500 ms without using up a second.
                handler.postDelayed(this, 500);
                return;
            }

            // The count is decremented before it is emitted, so a 120-second set first reports 119
            // and its last tick reports 0.
            remainingSeconds--;
            emitState("tick", remainingSeconds);

            if (remainingSeconds <= 0) {
                if (isBreak) {
                    // 休憩終了 → 次のセット開始
                    isBreak = false;
                    // A break only starts while currentRound < totalRounds, so the count here is
                    // at most totalRounds after the increment.
                    currentRound++;
                    if (currentRound > totalRounds) {
                        finishTraining();
                        return;
                    }
                    // For example, 2 × 60 gives a new 120-second set.
                    remainingSeconds = setMinutes * minuteSeconds;
                    isAnnouncing = true;
                    notifyIfBackground(
                            String.format(Locale.JAPANESE, "セット %d/%d スタート", currentRound, totalRounds),
                            "タオルグリップを開始します"
                    );
                    // The loop is not posted again here; the cue's completion posts the next tick
                    // one second later.
                    speak(currentRound + "回目", () -> {
                        isAnnouncing = false;
                        emitState("roundStart", currentRound);
                        handler.postDelayed(timerRunnable, 1000);
                    });
                } else {
                    // セット終了 → 休憩開始
                    notifyIfBackground(
                            String.format(Locale.JAPANESE, "セット %d/%d 終了", currentRound, totalRounds),
                            "このセットは終了しました"
                    );
                    if (currentRound < totalRounds) {
                        isBreak = true;
                        // The break lasts minuteSeconds, whatever value start was given.
                        remainingSeconds = minuteSeconds;
                        isAnnouncing = true;
                        speak("1分間休憩", () -> {
                            isAnnouncing = false;
                            emitState("breakStart", 0);
                            handler.postDelayed(timerRunnable, 1000);
                        });
                    } else {
                        // The last set ended, so training finishes with no break.
                        finishTraining();
                    }
                }
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        tts = new TextToSpeech(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and nothing is started.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();

        // 未実行時はアクションに関わらず startForeground を呼ぶ
        if (!isRunning) {
            try {
                Notification idle = buildNotification("TOWEL GRIP", "トレーニング準備中");
                // Meets the foreground requirement of startForegroundService for any first
                // command; failures are only logged.
                startForeground(NOTIFICATION_ID, idle);
            } catch (Exception e) {
                Log.e(TAG, "startForeground failed", e);
            }
        }

        if (ACTION_START.equals(action)) {
            setMinutes = intent.getIntExtra("setMinutes", 2);
            minuteSeconds = intent.getIntExtra("minuteSeconds", 60);
            totalRounds = intent.getIntExtra("totalRounds", 3);
            currentRound = 1;
            // With the default extras this is 2 × 60 = 120 seconds.
            remainingSeconds = setMinutes * minuteSeconds;
            isBreak = false;
            isRunning = true;
            isPaused = false;
            isStopped = false;
            // 前回の保留中のティックと読み上げ完了を破棄して二重に進まないようにする
            handler.removeCallbacksAndMessages(null);

            try {
                Notification startNotif = buildNotification("TOWEL GRIP", "タオルグリップを開始します");
                startForeground(NOTIFICATION_ID, startNotif);
            } catch (Exception e) {
                Log.e(TAG, "startForeground (start) failed", e);
            }

            isAnnouncing = true;
            // The first tick comes one second after the intro cue's estimated end.
            speak("タオルグリップを開始します", () -> {
                isAnnouncing = false;
                emitState("started", null);
                handler.postDelayed(timerRunnable, 1000);
            });

        } else if (ACTION_PAUSE.equals(action)) {
            // Nothing is removed from the handler; the pending tick sees isPaused and stops
            // posting.
            isPaused = true;
            notifyIfBackground("一時停止中", "再開するにはアプリを開いてください");
            emitState("paused", null);

        } else if (ACTION_RESUME.equals(action)) {
            isPaused = false;
            notifyIfBackground("再開しました", "タオルグリップを続行します");
            emitState("resumed", null);
            // 保留中のタイマーを破棄して二重に進まないようにする（読み上げ中は読み上げ完了時に再開される）
            handler.removeCallbacks(timerRunnable);
            // During a cue, the cue's completion posts the tick instead.
            if (!isAnnouncing) handler.postDelayed(timerRunnable, 1000);

        } else if (ACTION_STOP.equals(action)) {
            isRunning = false;
            isStopped = true;
            if (tts != null) {
                // Cuts off any cue being spoken.
                tts.stop();
            }
            // 保留中のティックと読み上げ完了を破棄して停止後にイベントを送らないようにする
            handler.removeCallbacksAndMessages(null);
            stopForeground(true);
            stopSelf();
            // stopSelf does not end this call, so the page still gets the event.
            emitState("stopped", null);
        }

        // START_NOT_STICKY: 強制終了後にサービスを再生成しない
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        handler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // A missing or unsupported language is only logged; nothing else reacts to it.
            int result = tts.setLanguage(Locale.JAPANESE);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "TTS language not supported");
            }
        }
    }

    private void speak(String text, Runnable onComplete) {
        // Without a speech engine the completion runs at once, so the timer still moves on.
        if (tts == null) {
            if (onComplete != null) onComplete.run();
            return;
        }

        // 並列呼び出しを避けるためキュークリア
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "towel_" + System.currentTimeMillis());

        // 間隔は簡単に待機（実際の発声完了は文字数で概算）
        handler.postDelayed(onComplete, Math.max(1000, text.length() * 300L));
    }

    private void finishTraining() {
        // These flags make any tick still pending return at once, and isAnnouncing keeps ticks
        // held back during the closing cue.
        isRunning = false;
        isStopped = true;
        isAnnouncing = true;
        notifyIfBackground("トレーニング終了", "タオルグリップを終了しました");
        speak("タオルグリップを終了します。お疲れ様でした。", () -> {
            isAnnouncing = false;
            emitState("finished", null);
            // The service stops only after the closing cue and the finished event.
            stopSelf();
        });
    }

    private void notifyIfBackground(String title, String text) {
        // When the activity is visible, the page shows progress through the emitted events
        // instead.
        if (MainActivity.isForeground()) {
            return;
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Reusing the foreground ID updates the existing notification rather than adding
            // another.
            manager.notify(NOTIFICATION_ID, buildNotification(title, text));
        }
    }

    private Notification buildNotification(String title, String text) {
        Intent activityIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
        // required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O, and earlier versions ignore the channel
        // ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "TOWEL GRIP トレーニング",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("タオルグリップトレーニングの実行状況");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * TowelService からMainActivity(JS側)へイベントを送信
     */
    private void emitState(String event, Object data) {
        try {
            // When no activity exists, events are dropped, and an error in delivery is only
            // logged.
            MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                activity.emitServiceEvent(event, data);
            }
        } catch (Exception e) {
            Log.e(TAG, "emitState error", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is used only through started intents.
        return null;
    }
}
