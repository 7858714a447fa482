/*
 * Shows a sign-in form built in code, or goes straight to the main screen when a saved token
 * exists. Submitting posts the username and password to the login endpoint. On success it stores
 * the returned token and user data through Prefs and replaces itself with MainActivity. On failure
 * it shows the server message and lets the user retry.
 */
package kr.co.ralbezo.rmadesk;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private EditText id, pw;
    private TextView error;
    private MaterialButton login;
    private ProgressBar bar;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A non-empty stored token skips the form entirely, and the layout below is never built.
        if (!Prefs.token().isEmpty()) { openMain(); return; }

        ScrollView root = new ScrollView(this);
        root.setFillViewport(true);
        root.setBackgroundColor(0xFF12172A);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        int pad = Ui.dp(this, 24);
        wrap.setPadding(pad, pad, pad, pad);
        root.addView(wrap, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = Ui.tv(this, "RMA Desk", 30, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        TextView sub = Ui.tv(this, "현장 서비스 · 고장 접수부터 수리 완료까지", 13, 0xFFA5B4FC, false);
        sub.setGravity(Gravity.CENTER);
        sub.setLayoutParams(Ui.lp(this, -1, -2, 0, 4, 0, 24));
        wrap.addView(title, Ui.lp(this, -1, -2, 0, 0, 0, 0));
        wrap.addView(sub);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20));
        card.setBackground(Ui.round(Color.WHITE, 18, this, 0));
        wrap.addView(card, new LinearLayout.LayoutParams(-1, -2));

        card.addView(Ui.label(this, "아이디"));
        id = Ui.edit(this, "아이디", false);
        // The visible-password variation is combined with no-suggestions so the keyboard does not
        // autocorrect or suggest words for the ID.
        id.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Pre-fills the username that was saved with the last successful login.
        id.setText(Prefs.lastUser());
        card.addView(id);

        card.addView(Ui.label(this, "비밀번호"));
        pw = Ui.edit(this, "비밀번호", false);
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pw.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing the keyboard's done action submits the form, the same as tapping the button.
        pw.setOnEditorActionListener((v, a, e) -> { submit(); return true; });
        card.addView(pw);

        error = Ui.tv(this, "", 13, 0xFFC13E4B, false);
        // Callers can pass the boolean extra "expired" to explain why the user was sent back here.
        if (getIntent().getBooleanExtra("expired", false)) error.setText("로그인이 만료되었습니다. 다시 로그인해 주세요.");
        card.addView(error);

        login = Ui.btn(this, "로그인", true);
        login.setLayoutParams(Ui.lp(this, -1, Ui.dp(this, 52), 0, 10, 0, 0));
        login.setOnClickListener(v -> submit());
        card.addView(login);

        bar = new ProgressBar(this);
        bar.setVisibility(View.GONE);
        card.addView(bar, new LinearLayout.LayoutParams(-2, -2));

        // The version label reads the installed app version name through AppUpdater.
        TextView ver = Ui.tv(this, "v" + new AppUpdater(this).installedName(), 12, 0xFF818CF8, false);
        ver.setGravity(Gravity.CENTER);
        ver.setLayoutParams(Ui.lp(this, -1, -2, 0, 20, 0, 0));
        wrap.addView(ver);

        setContentView(root);
        Ui.insets(this, root, null, 0);
    }

    private void submit() {
        final String user = id.getText().toString().trim();
        String pass = pw.getText().toString();
        // The username is trimmed but the password is sent exactly as typed; empty fields stop
        // here without a request.
        if (user.isEmpty() || pass.isEmpty()) { error.setText("아이디와 비밀번호를 입력해 주세요."); return; }
        // Disabling the button and showing the spinner prevents duplicate submissions while the
        // request is in flight.
        login.setEnabled(false);
        bar.setVisibility(View.VISIBLE);
        error.setText("");
        try {
            Api.post("/api/v1/login", new JSONObject().put("username", user).put("password", pass),
                    new Api.Cb<JSONObject>() {
                        public void ok(JSONObject json) {
                            // Saves the token, the "user" object and the typed username, which
                            // later becomes the pre-filled ID.
                            Prefs.save(json.optString("token"), json.optJSONObject("user"), user);
                            openMain();
                        }
                        public void fail(String msg, int status) {
                            // Restores the form so the user can correct input and try again.
                            login.setEnabled(true);
                            bar.setVisibility(View.GONE);
                            error.setText(msg);
                        }
                    });
        } catch (Exception e) { login.setEnabled(true); }
    }

    private void openMain() {
        // finish() removes the login screen so back navigation from the main screen does not
        // return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
