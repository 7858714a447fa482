package kr.co.ralbezo.rmadesk;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

/** 앱 전역 Context 보관. WorkManager는 필요할 때 이 설정으로 시작한다. */
public class App extends Application implements Configuration.Provider {
    static Context ctx;

    @Override public void onCreate() {
        super.onCreate();
        ctx = this;
    }

    @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
