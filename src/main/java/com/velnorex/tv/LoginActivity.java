/*
 * Runs the login screen, first sending the user straight to MainActivity when a saved logged-in
 * flag is set. On a TV with the on-screen keyboard view it runs a three-step wizard (welcome,
 * email, password) in which remote-control key presses and text from a connected phone edit
 * per-step buffers that are mirrored into the input fields. Otherwise it uses the fields directly,
 * with a remember-me checkbox. Login and phone autologin each post a form to the backend; a
 * device-limit answer loads the active sessions, lets the user delete one in a dialog, then
 * repeats the same attempt. On success it stores the session in preferences, syncs the push token
 * and opens MainActivity.
 */
package com.velnorex.tv;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velnorex.tv.core.Activities;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.FcmTokenHelper;
import com.velnorex.tv.core.HttpClients;
import com.velnorex.tv.core.PushDeviceRegistrar;
import com.velnorex.tv.core.SecureCredentials;
import com.velnorex.tv.core.TvDetection;
import com.velnorex.tv.remote.RemoteKeyboardServer;
import com.velnorex.tv.remote.RemoteTextInjector;
import com.velnorex.tv.ui.TvKeyboardView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements TextTarget so a connected phone can replace, clear or submit the text of the current
 * wizard step; it is registered as the target only between onResume and onPause, and only in TV
 * mode.
 */
public class LoginActivity extends AppCompatActivity
        implements RemoteTextInjector.TextTarget {

    /* ================= Constantes ================= */
    private static final String PREFS_NAME    = "MisPreferencias";
    /**
     * guardarDatosSesion writes all of these keys together; KEY_IS_LOGGED_IN is also read in
     * onCreate to skip this screen on later launches.
     */
    private static final String KEY_USUARIO   = "usuario";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_IDV       = "idv";
    private static final String KEY_CUENTA_CREADA = "cuentaCreada";
    private static final String KEY_IS_LOGGED_IN  = "is_logged_in";

    // Endpoints
    private static final String URL_LOGIN            = "http://api.streaming.example/tvapp/apis-protect/validarusuario.php";
    /**
     * Queried with GET and a "correo" query parameter; the reply is read as a JSON array whose
     * first object carries device1..device3 and modelo1..modelo3.
     */
    private static final String URL_SESIONES_ACTIVAS = "http://api.streaming.example/tvapp/apis-protect/sesiones_activas_api.php";
    /**
     * Takes one "id" form field; a 2xx reply makes eliminarDevice repeat the last login or
     * autologin attempt.
     */
    private static final String URL_ELIMINAR_DEVICE  = "http://api.streaming.example/tvapp/api/eliminar_device.php";
    /**
     * Takes usuario and origen from the phone in place of a password, plus the same id and modelo
     * as the normal login.
     */
    private static final String URL_AUTOLOGIN        = "http://api.streaming.example/tvapp/apis-protect/autologin.php";

    /* ================= Estado ================= */
    private final OkHttpClient client = HttpClients.shared();
    /**
     * ANDROID_ID, sent as "id" by both login requests and stored under KEY_DEVICE_ID once a
     * session is accepted.
     */
    private String deviceID;
    /**
     * Manufacturer and model joined by a space, sent as the "modelo" form field.
     */
    private String model;

    // Vistas (comunes + tv)
    private boolean isTvMode;
    // Hay un teclado remoto (telefono o tablet) conectado
    private boolean phoneKeyboardActive = false;
    /**
     * Held as plain View; every read or write first checks instanceof EditText and does nothing
     * otherwise. btnLogin is only wired on the non-TV path.
     */
    private View etEmail, etPassword, btnLogin;
    /**
     * Needed together with isTvMode for the wizard to be wired; onBackPressed uses the same check
     * before stepping back.
     */
    private TvKeyboardView tvKeyboard;
    private View tvWelcomeBlock;
    private View tvInputBlock;
    /**
     * Starts false and flips on each press of the eye button; it drives which input type and icon
     * togglePasswordVisibility applies.
     */
    private boolean passwordVisible = false;

    // TV: buffers que el usuario construye tecla por tecla usando el teclado a control remoto.
    private final StringBuilder emailBuffer = new StringBuilder();
    /**
     * In TV mode these buffers, not the fields, are what keys and the phone edit;
     * refreshDisplayField copies the active one into its field, and submitLogin then reads the
     * fields, so both must stay in step.
     */
    private final StringBuilder passwordBuffer = new StringBuilder();

    // TV: wizard por pasos
    // 0 = bienvenida, 1 = correo, 2 = password
    private static final int STEP_WELCOME = 0;
    private static final int STEP_EMAIL   = 1;
    private static final int STEP_PASSWORD = 2;
    /**
     * The steps are consecutive ints, so onStepNext and onStepBack move with ++ and --,
     * renderStepDots compares with >=, and the value stays within 0..2.
     */
    private int currentStep = STEP_WELCOME;

    // Views TV
    private android.widget.ImageButton btnTogglePwd;
    private View pwdRow;
    private Button btnStepNext, btnStepBack;
    private TextView tvStepTitle, tvStepSubtitle;
    /**
     * Lit cumulatively by renderStepDots: the dot for every step up to the current one is active.
     */
    private View dot1, dot2, dot3;

    // Banner de escritura remota en los pasos de correo y contraseña
    private TextView remoteLoginBanner;
    /**
     * The one running pulse animator, or null; startBannerPulse cancels any earlier one first, so
     * at most one pulse runs.
     */
    private ObjectAnimator bannerPulse;

    // Datos de intento
    private String usuarioIntento = "";
    private String passwordIntento = "";
    /**
     * Non-null means the last attempt came from the phone; submitLogin resets it and doAutoLogin
     * sets it, and eliminarDevice uses it to pick which request to repeat.
     */
    private String autologinOrigin = null;

    /* ================= Ciclo de vida ================= */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved logged-in flag skips the screen entirely; the return comes before
        // setContentView, so no views are looked up and no listeners are set.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp.getBoolean(KEY_IS_LOGGED_IN, false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        // Decided once per creation; onResume and onPause return early when it is false, so the
        // remote keyboard hooks are only installed on TV.
        isTvMode = TvDetection.isTvMode(this);
        // Read once here and reused by every request and by guardarDatosSesion.
        deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        model    = Build.MANUFACTURER + " " + Build.MODEL;

        // Vistas compartidas
        etEmail  = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);

        // Vistas TV
        tvKeyboard = findViewById(R.id.tv_keyboard);
        tvWelcomeBlock = findViewById(R.id.tv_welcome_block);
        tvInputBlock   = findViewById(R.id.tv_input_block);
        pwdRow         = findViewById(R.id.pwd_row);
        btnTogglePwd   = findViewById(R.id.btn_toggle_password);
        btnStepNext    = findViewById(R.id.btn_step_next);
        btnStepBack    = findViewById(R.id.btn_step_back);
        tvStepTitle    = findViewById(R.id.tv_step_title);
        tvStepSubtitle = findViewById(R.id.tv_step_subtitle);
        dot1 = findViewById(R.id.dot_1);
        dot2 = findViewById(R.id.dot_2);
        dot3 = findViewById(R.id.dot_3);
        remoteLoginBanner = findViewById(R.id.remote_login_banner);

        // The wizard needs both TV mode and the keyboard view. Otherwise the plain form is used if
        // a login button exists; with neither, the screen gets no listeners.
        if (isTvMode && tvKeyboard != null) {
            wireTvWizard();
        } else if (btnLogin != null) {
            // Mobile / fallback: usar los EditText directamente + prellenar credenciales recordadas
            cbRemember = findViewById(R.id.cb_remember);
            // Runs after cbRemember is looked up, because it ticks that box when stored
            // credentials are found.
            prefillRememberedCredentials();
            btnLogin.setOnClickListener(v -> submitLogin());
        }
    }

    /** Checkbox "Recordarme" (solo se cablea en el flujo no-TV, donde tambien estan los EditText). */
    private CheckBox cbRemember;

    /** Si hay credenciales guardadas las pre-llena y deja el toggle marcado. */
    private void prefillRememberedCredentials() {
        try {
            // Returns early unless the remember flag is set; any error from the credential store
            // is swallowed, so the fields stay empty.
            if (!SecureCredentials.isRemembered(this)) return;
            String em = SecureCredentials.email(this);
            String pw = SecureCredentials.password(this);
            if (em != null && etEmail instanceof android.widget.EditText)
                ((android.widget.EditText) etEmail).setText(em);
            if (pw != null && etPassword instanceof android.widget.EditText)
                ((android.widget.EditText) etPassword).setText(pw);
            // Keeping the box ticked makes the next successful login save the credentials again,
            // because guardarDatosSesion clears them when the box is unchecked.
            if (cbRemember != null) cbRemember.setChecked(true);
        } catch (Throwable ignored) {}
    }

    @Override protected void onResume() {
        super.onResume();
        if (!isTvMode) return;
        // While resumed, the server is told a login is waiting, autologin requests are routed to
        // doAutoLogin and injected text comes here; onPause undoes each of these.
        RemoteKeyboardServer.get().setLoginWaiting(true);
        RemoteKeyboardServer.get().setAutoLoginHandler(this::doAutoLogin);
        RemoteTextInjector.setTextTarget(this);
        // On a session change the keyboard and banner follow the phone state without asking the
        // phone to clear its input, and a newly active phone moves welcome to the email step.
        RemoteKeyboardServer.get().setKeyboardSessionListener(active -> {
            applyRemotePhoneUi(active, false);
            if (active) maybeJumpToTyping();
        });
        // The current state is also read directly, so a phone already connected at resume time
        // hides the keyboard and advances the step at once.
        boolean alreadyActive = RemoteKeyboardServer.get().hasKeyboardClient();
        applyRemotePhoneUi(alreadyActive, false);
        if (alreadyActive) maybeJumpToTyping();
    }

    /** Si hay un teclado remoto activo pero seguimos en bienvenida, avanzar al paso de email. */
    private void maybeJumpToTyping() {
        // Only leaves the welcome step; a phone that connects while email or password is shown
        // leaves the step unchanged.
        if (phoneKeyboardActive && currentStep == STEP_WELCOME) {
            currentStep = STEP_EMAIL;
            renderStep();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (!isTvMode) return;
        // Removes every hook added in onResume so a paused screen gets no injected text or
        // autologin calls; stopBannerPulse also resets the banner alpha to 1.
        RemoteKeyboardServer.get().setLoginWaiting(false);
        RemoteKeyboardServer.get().setAutoLoginHandler(null);
        RemoteTextInjector.setTextTarget(null);
        RemoteKeyboardServer.get().setKeyboardSessionListener(null);
        stopBannerPulse();
    }

    // ============ Banner de escritura remota + ocultar teclado cuando el telefono esta activo ============
    private void applyRemotePhoneUi(boolean active, boolean clearFieldIfActive) {
        // Sin importar en que paso estemos: si hay un dispositivo remoto activo,
        // el teclado TV se oculta. El banner solo se muestra en los pasos de escritura.
        phoneKeyboardActive = active;
        // Keyboard visibility depends only on whether a phone is active; the banner below also
        // depends on the step.
        if (tvKeyboard != null) {
            tvKeyboard.setVisibility(active ? View.GONE : View.VISIBLE);
        }
        boolean withinTypingStep = (currentStep == STEP_EMAIL || currentStep == STEP_PASSWORD);
        if (remoteLoginBanner != null) {
            // On the welcome step the banner is hidden and its pulse stopped, whether or not a
            // phone is connected.
            if (!withinTypingStep) {
                remoteLoginBanner.setVisibility(View.GONE);
                stopBannerPulse();
            } else {
                remoteLoginBanner.setVisibility(View.VISIBLE);
                // With a phone active the banner shows a steady highlighted card; without one it
                // shows the hint on a ghost background and pulses.
                if (active) {
                    remoteLoginBanner.setText(R.string.remote_login_use_phone);
                    setBannerBackground(remoteLoginBanner, R.drawable.bg_remote_tv_card_active);
                    stopBannerPulse();
                } else {
                    remoteLoginBanner.setText(R.string.remote_login_hint);
                    setBannerBackground(remoteLoginBanner, R.drawable.bg_remote_prompt_ghost);
                    startBannerPulse(remoteLoginBanner);
                }
            }
        }
        // Only renderStep passes true, so the connected clients are asked to clear their input
        // when a typing step is entered with a phone active; errors from that request are ignored.
        if (clearFieldIfActive && active && withinTypingStep) {
            try { RemoteKeyboardServer.get().requestClientsClearInput(); } catch (Throwable ignored) {}
        }
    }

    /** Cambia el drawable del banner preservando padding. */
    private void setBannerBackground(View banner, int drawableRes) {
        // setBackgroundResource can replace the view's padding with the drawable's own, so the
        // current padding is captured first and reapplied after.
        int pl = banner.getPaddingLeft();
        int pt = banner.getPaddingTop();
        int pr = banner.getPaddingRight();
        int pb = banner.getPaddingBottom();
        banner.setBackgroundResource(drawableRes);
        banner.setPadding(pl, pt, pr, pb);
    }

    /** Anima el alpha del banner en loop discreto para llamar la atencion cuando esta en espera. */
    private void startBannerPulse(View view) {
        // Cancels any earlier pulse first so two animators never drive the same alpha.
        stopBannerPulse();
        try {
            bannerPulse = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.55f);
            // Each leg takes 900 ms and REVERSE runs it back, so alpha goes 1 → 0.55 → 1 about
            // every 1.8 s until stopBannerPulse cancels it.
            bannerPulse.setDuration(900);
            bannerPulse.setRepeatCount(ValueAnimator.INFINITE);
            bannerPulse.setRepeatMode(ValueAnimator.REVERSE);
            bannerPulse.start();
        } catch (Throwable ignored) {}
    }

    private void stopBannerPulse() {
        if (bannerPulse != null) {
            try { bannerPulse.cancel(); } catch (Throwable ignored) {}
            bannerPulse = null;
        }
        // Cancelling leaves alpha wherever the animation stopped, for example 0.7, so it is set
        // back to full opacity.
        if (remoteLoginBanner != null) remoteLoginBanner.setAlpha(1f);
    }

    // Implementacion del contrato TextTarget.
    @Override public void onRemoteSetText(String text) {
        // Replaces the whole buffer of the current step, with null treated as empty; on the
        // welcome step activeBuffer is null and the text is dropped.
        StringBuilder buf = activeBuffer();
        if (buf == null) return;
        buf.setLength(0);
        buf.append(text == null ? "" : text);
        refreshDisplayField();
    }
    /**
     * Enter from the phone acts exactly like the Next button, including the empty-field check and
     * submitting on the password step.
     */
    @Override public void onRemoteEnter() { onStepNext(); }
    @Override public void onRemoteClear() {
        StringBuilder buf = activeBuffer();
        if (buf == null) return;
        buf.setLength(0);
        refreshDisplayField();
    }

    /* ================= Wizard TV ================= */
    private void wireTvWizard() {
        // renderStep runs first so the right blocks are visible before Next takes focus.
        renderStep();

        // Botones del wizard
        if (btnStepNext != null) {
            btnStepNext.setOnClickListener(v -> onStepNext());
            btnStepNext.requestFocus();
        }
        if (btnStepBack != null) {
            btnStepBack.setOnClickListener(v -> onStepBack());
        }

        // Toggle de visibilidad de password
        if (btnTogglePwd != null) {
            btnTogglePwd.setOnClickListener(v -> togglePasswordVisibility());
        }

        // The on-screen keyboard edits the same buffers as the phone.
        tvKeyboard.setListener(new TvKeyboardView.Listener() {
            @Override public void onChar(String s) {
                StringBuilder buf = activeBuffer();
                if (buf == null) return;
                // Appends whatever string the key reports, which may be more than one character.
                buf.append(s);
                LoginActivity.this.refreshDisplayField();
            }
            @Override public void onDelete() {
                StringBuilder buf = activeBuffer();
                // Delete on an empty buffer, or on the welcome step, does nothing.
                if (buf == null || buf.length() == 0) return;
                buf.deleteCharAt(buf.length() - 1);
                LoginActivity.this.refreshDisplayField();
            }
            @Override public void onDone() {
                // OK on the keyboard's done key behaves like Next.
                LoginActivity.this.onStepNext();
            }
        });
    }

    private void togglePasswordVisibility() {
        // Without an EditText password field the flag is not flipped and nothing changes.
        if (!(etPassword instanceof android.widget.EditText)) return;
        android.widget.EditText field = (android.widget.EditText) etPassword;
        passwordVisible = !passwordVisible;
        // The cursor position is taken as the text length before the input type changes, and
        // setSelection puts it back at the end afterwards.
        int cursor = field.getText() == null ? 0 : field.getText().length();
        if (passwordVisible) {
            field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            if (btnTogglePwd != null) {
                btnTogglePwd.setImageResource(R.drawable.ic_eye_off);
                btnTogglePwd.setContentDescription("Ocultar contraseña");
            }
        } else {
            field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (btnTogglePwd != null) {
                btnTogglePwd.setImageResource(R.drawable.ic_eye);
                btnTogglePwd.setContentDescription("Mostrar contraseña");
            }
        }
        // Restaurar la fuente tras cambiar el inputType
        field.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                android.graphics.Typeface.NORMAL));
        field.setSelection(cursor);
    }

    /**
     * Returns null on the welcome step, so key presses and remote text are ignored there.
     */
    private StringBuilder activeBuffer() {
        if (currentStep == STEP_EMAIL) return emailBuffer;
        if (currentStep == STEP_PASSWORD) return passwordBuffer;
        return null;
    }

    private void refreshDisplayField() {
        // Writes only the current step's buffer to its field and moves the cursor to the end; on
        // the welcome step nothing is written.
        if (currentStep == STEP_EMAIL && etEmail instanceof android.widget.EditText) {
            ((android.widget.EditText) etEmail).setText(emailBuffer.toString());
            ((android.widget.EditText) etEmail).setSelection(emailBuffer.length());
        } else if (currentStep == STEP_PASSWORD && etPassword instanceof android.widget.EditText) {
            ((android.widget.EditText) etPassword).setText(passwordBuffer.toString());
            ((android.widget.EditText) etPassword).setSelection(passwordBuffer.length());
        }
    }

    private void onStepNext() {
        // Validaciones suaves por paso
        if (currentStep == STEP_EMAIL && emailBuffer.length() == 0) {
            toast("Ingresá tu correo para continuar.");
            return;
        }
        if (currentStep == STEP_PASSWORD && passwordBuffer.length() == 0) {
            toast("Ingresá tu contraseña para continuar.");
            return;
        }
        // Welcome and email advance one step; password submits. Example: step 1 with "a@b" moves
        // to step 2, and step 2 with "x" calls submitLogin.
        if (currentStep < STEP_PASSWORD) {
            currentStep++;
            renderStep();
        } else {
            submitLogin();
        }
    }

    private void onStepBack() {
        // At the welcome step this is a no-op.
        if (currentStep > STEP_WELCOME) {
            currentStep--;
            renderStep();
        }
    }

    private void renderStep() {
        // Exactly one of these is true, so only that step's block and field are shown.
        boolean showWelcome = currentStep == STEP_WELCOME;
        boolean showEmail   = currentStep == STEP_EMAIL;
        boolean showPwd     = currentStep == STEP_PASSWORD;
        boolean showInputAny = showEmail || showPwd;

        if (tvWelcomeBlock != null) tvWelcomeBlock.setVisibility(showWelcome ? View.VISIBLE : View.GONE);
        if (tvInputBlock != null) tvInputBlock.setVisibility(showInputAny ? View.VISIBLE : View.GONE);
        if (etEmail != null) etEmail.setVisibility(showEmail ? View.VISIBLE : View.GONE);
        // When the password row exists the whole row is toggled; otherwise the field alone is
        // toggled.
        if (pwdRow != null) pwdRow.setVisibility(showPwd ? View.VISIBLE : View.GONE);
        else if (etPassword != null) etPassword.setVisibility(showPwd ? View.VISIBLE : View.GONE);

        switch (currentStep) {
            case STEP_WELCOME:
                if (tvStepTitle != null)    tvStepTitle.setText("Bienvenido");
                if (tvStepSubtitle != null) tvStepSubtitle.setText("Configurá tu cuenta en pocos pasos con el control remoto.");
                if (btnStepNext != null) {
                    btnStepNext.setText("COMENZAR");
                    btnStepNext.requestFocus();
                }
                // INVISIBLE, unlike GONE, keeps the Back button's slot in the layout on the
                // welcome step.
                if (btnStepBack != null) btnStepBack.setVisibility(View.INVISIBLE);
                break;
            case STEP_EMAIL:
                if (tvStepTitle != null)    tvStepTitle.setText("Tu correo");
                if (tvStepSubtitle != null) tvStepSubtitle.setText("Navegá con las flechas del control y pulsá OK en cada tecla.");
                if (btnStepNext != null)    btnStepNext.setText("SIGUIENTE");
                if (btnStepBack != null)    btnStepBack.setVisibility(View.VISIBLE);
                // Restores the buffer into the field when a step is re-entered, so going back from
                // password to email shows the email typed before.
                refreshDisplayField();
                // Posted so focus moves to the first key after the visibility changes above are
                // applied.
                if (tvKeyboard != null) tvKeyboard.post(() -> tvKeyboard.focusFirstKey());
                break;
            case STEP_PASSWORD:
                if (tvStepTitle != null)    tvStepTitle.setText("Tu contraseña");
                if (tvStepSubtitle != null) tvStepSubtitle.setText("Ingresá la contraseña y pulsá INICIAR SESIÓN.");
                if (btnStepNext != null)    btnStepNext.setText("INICIAR SESIÓN");
                if (btnStepBack != null)    btnStepBack.setVisibility(View.VISIBLE);
                refreshDisplayField();
                if (tvKeyboard != null) tvKeyboard.post(() -> tvKeyboard.focusFirstKey());
                break;
        }
        renderStepDots();
        // Aplica el anclaje segun el estado remoto actual
        applyRemotePhoneUi(phoneKeyboardActive, true);
    }

    private void renderStepDots() {
        // The first dot is always active since currentStep is at least 0; step 1, for example,
        // lights the first two dots.
        setDotActive(dot1, currentStep >= STEP_WELCOME);
        setDotActive(dot2, currentStep >= STEP_EMAIL);
        setDotActive(dot3, currentStep >= STEP_PASSWORD);
    }

    private void setDotActive(View dot, boolean active) {
        if (dot == null) return;
        dot.setBackgroundResource(active ? R.drawable.bg_tv_step_dot_active : R.drawable.bg_tv_step_dot);
    }

    /* ================= Flujo login ================= */
    private void submitLogin() {
        // Reads the trimmed field text in both modes; in TV mode the fields hold the buffer text.
        // Resetting autologinOrigin makes a later device deletion repeat the password login.
        usuarioIntento   = textOf(etEmail);
        passwordIntento  = textOf(etPassword);
        autologinOrigin  = null;
        // Catches empty or whitespace-only input on the non-TV path, where no step check runs.
        if (usuarioIntento.isEmpty() || passwordIntento.isEmpty()) {
            toast("Por favor, completa todos los campos.");
            return;
        }
        ejecutarLogin(usuarioIntento, passwordIntento, deviceID, model);
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // En modo TV permitir volver al paso anterior antes de cerrar la app
        if (isTvMode && tvKeyboard != null && currentStep > STEP_WELCOME) {
            onStepBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * A null or non-EditText view yields "", which submitLogin treats as empty.
     */
    private String textOf(View v) {
        if (v instanceof android.widget.EditText) {
            CharSequence s = ((android.widget.EditText) v).getText();
            return s == null ? "" : s.toString().trim();
        }
        return "";
    }

    private void toast(final String msg) {
        if (msg == null) return;
        // Posted to the UI thread, so it can be called from the OkHttp callbacks; a null message
        // is ignored.
        runOnUiThread(() -> Activities.safeToast(getApplicationContext(), msg, Toast.LENGTH_SHORT));
    }

    /* ================= Networking ================= */
    private void ejecutarLogin(String usuario, String password, String deviceId, String modelo) {
        // Posts the typed user and password together with this device's id and model.
        RequestBody formBody = new FormBody.Builder()
                .add("usuario", usuario)
                .add("password", password)
                .add("id", deviceId)
                .add("modelo", modelo)
                .build();

        Request request = new Request.Builder().url(URL_LOGIN).post(formBody).build();

        // enqueue runs the call on an OkHttp worker thread, so UI work in the callbacks goes
        // through toast() or Activities.runOnUiSafe.
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                toast("Error de conexión: " + e.getMessage());
            }

            @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
                int code = response.code();

                // 404 means bad credentials; it is tested before isSuccessful because a 404 would
                // also fail that test and get the generic message.
                if (code == 404) { // usuario/clave inválidos
                    safeClose(response);
                    toast("Usuario o contraseña invalida.");
                    return;
                }
                // Any other non-2xx reply shows its code, for example "HTTP 500".
                if (!response.isSuccessful()) { // otros errores HTTP
                    safeClose(response);
                    Activities.runOnUiSafe(LoginActivity.this, () ->
                            Toast.makeText(LoginActivity.this,
                                    "Error del servidor (HTTP " + code + "). Intentá de nuevo.",
                                    Toast.LENGTH_SHORT).show());
                    return;
                }

                // readBody always closes the response and returns null when the body is missing or
                // cannot be read.
                String responseBody = readBody(response);
                if (responseBody == null) {
                    toast("Error al leer la respuesta del servidor.");
                    return;
                }

                try {
                    JSONObject json = new JSONObject(responseBody);
                    // Expects {"response":{"msg":...}}; a missing "response" object gives a
                    // parse-error toast.
                    JSONObject resp = json.optJSONObject("response");
                    if (resp == null) { toast("Error al parsear la respuesta."); return; }

                    String msg = resp.optString("msg", "");
                    // The outcome is handled on the UI thread, since it can start an activity or
                    // lead to a dialog.
                    Activities.runOnUiSafe(LoginActivity.this, () -> {
                        switch (msg) {
                            case "dispositivos_superados":
                                Toast.makeText(LoginActivity.this,
                                        "Límite de dispositivos alcanzado. Cargando sesiones activas...",
                                        Toast.LENGTH_SHORT).show();
                                // usuarioIntento and passwordIntento keep this attempt's values,
                                // so eliminarDevice can repeat it once a slot is freed.
                                obtenerSesionesActivas(usuarioIntento);
                                break;

                            case "dispositivo_activo":
                            // Both replies count as logged in; only the toast text differs.
                            case "success_login":
                                Toast.makeText(LoginActivity.this,
                                        msg.equals("success_login") ? "Inicio de sesión exitoso" : "¡Hola de nuevo!",
                                        Toast.LENGTH_SHORT).show();
                                guardarDatosSesion(resp);
                                navegarAMain();
                                break;

                            // Any other msg, including a missing one read as "", ends the attempt
                            // with a generic error.
                            default:
                                Toast.makeText(LoginActivity.this,
                                        "Error de autenticación.", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    });
                } catch (Exception e) {
                    // Reached for malformed JSON in the body.
                    toast("Error al parsear la respuesta: " + e.getMessage());
                }
            }
        });
    }

    private void doAutoLogin(String usuario, String origen) {
        // Called through the handler set in onResume; both values must be non-blank, otherwise
        // nothing is sent.
        if (usuario == null || usuario.trim().isEmpty() || origen == null || origen.trim().isEmpty()) {
            toast("No se recibieron datos del teléfono para iniciar sesión.");
            return;
        }
        // The trimmed values go into the attempt fields so guardarDatosSesion and a retry after
        // device deletion use them; passwordIntento is left unchanged.
        usuarioIntento  = usuario.trim();
        autologinOrigin = origen.trim();
        toast("Iniciando sesión automáticamente desde el teléfono…");
        ejecutarAutologin(usuarioIntento, autologinOrigin);
    }

    /**
     * Mirrors ejecutarLogin, with origen in place of the password; here a 404 means the origin was
     * refused.
     */
    private void ejecutarAutologin(String usuario, String origen) {
        RequestBody formBody = new FormBody.Builder()
                .add("usuario", usuario)
                .add("origen", origen)
                .add("id", deviceID)
                .add("modelo", model)
                .build();

        Request request = new Request.Builder().url(URL_AUTOLOGIN).post(formBody).build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                toast("Error de conexión: " + e.getMessage());
            }

            @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
                int code = response.code();

                if (code == 404) {
                    safeClose(response);
                    toast("La TV no pudo autenticarse (origen no autorizado).");
                    return;
                }
                if (!response.isSuccessful()) {
                    safeClose(response);
                    Activities.runOnUiSafe(LoginActivity.this, () ->
                            Toast.makeText(LoginActivity.this,
                                    "Error del servidor (HTTP " + code + "). Intentá de nuevo.",
                                    Toast.LENGTH_SHORT).show());
                    return;
                }

                String responseBody = readBody(response);
                if (responseBody == null) {
                    toast("Error al leer la respuesta del servidor.");
                    return;
                }

                try {
                    JSONObject json = new JSONObject(responseBody);
                    JSONObject resp = json.optJSONObject("response");
                    if (resp == null) { toast("Error al parsear la respuesta."); return; }

                    String msg = resp.optString("msg", "");
                    Activities.runOnUiSafe(LoginActivity.this, () -> {
                        switch (msg) {
                            case "dispositivos_superados":
                                Toast.makeText(LoginActivity.this,
                                        "Límite de dispositivos alcanzado. Cargando sesiones activas...",
                                        Toast.LENGTH_SHORT).show();
                                // Same device-limit path as the password login; eliminarDevice
                                // then repeats the autologin because autologinOrigin is set.
                                obtenerSesionesActivas(usuarioIntento);
                                break;
                            case "success_login":
                            case "dispositivo_activo":
                                // Both accepted replies give the same toast here.
                                Toast.makeText(LoginActivity.this,
                                        "Sesión iniciada automáticamente",
                                        Toast.LENGTH_SHORT).show();
                                guardarDatosSesion(resp);
                                navegarAMain();
                                break;
                            default:
                                Toast.makeText(LoginActivity.this,
                                        "No se pudo iniciar sesión automáticamente.",
                                        Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    toast("Error al parsear la respuesta: " + e.getMessage());
                }
            }
        });
    }

    private void guardarDatosSesion(JSONObject jsonResponse) {
        // Missing values are stored as "".
        String idv = jsonResponse.optString("idv", "");
        String cuentaCreada = jsonResponse.optString("cuentaCreada", "");

        // apply() writes in the background; KEY_IS_LOGGED_IN is what onCreate checks on the next
        // launch.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putString(KEY_USUARIO, usuarioIntento)
                .putString(KEY_DEVICE_ID, deviceID)
                .putString(KEY_IDV, idv)
                .putString(KEY_CUENTA_CREADA, cuentaCreada)
                .apply();

        // El usuario aceptó la sesión → registrar el token de push en el backend.
        FcmTokenHelper.fetchToken(token -> {
            // The token arrives asynchronously and is only synced when it is non-null.
            if (token != null) PushDeviceRegistrar.sync(this, token, true);
        });

        // Recordar credenciales solo si el usuario marcó el checkbox (flujo TV, sin cbRemember -> no guarda).
        try {
            // In TV mode cbRemember is never looked up and stays null, so stored credentials are
            // neither saved nor cleared; on the non-TV path an unchecked box clears them.
            if (cbRemember != null) {
                if (cbRemember.isChecked()) SecureCredentials.save(this, usuarioIntento, passwordIntento);
                else SecureCredentials.clear(this);
            }
        } catch (Throwable ignored) {}
    }

    private void navegarAMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish() removes the login screen from the back stack.
        finish();
    }

    /* ================= Sesiones activas ================= */
    private void obtenerSesionesActivas(String correo) {
        // El correo se codifica como parametro de query
        HttpUrl url = HttpUrl.get(URL_SESIONES_ACTIVAS).newBuilder()
                .addQueryParameter("correo", correo)
                .build();
        // The address is passed with addQueryParameter, which percent-encodes it as a query value.
        Request request = new Request.Builder().url(url).get().build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                toast("Error obteniendo sesiones activas: " + e.getMessage());
            }

            @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
                // readBody also returns null for non-2xx replies, so HTTP errors get this same
                // message.
                String body = readBody(response);
                if (body == null) { toast("Error del servidor al obtener sesiones activas."); return; }
                try {
                    JSONArray jsonArray = new JSONArray(body);
                    // Only the first array element is read.
                    if (jsonArray.length() == 0) { toast("No se encontraron sesiones activas."); return; }

                    JSONObject first = jsonArray.getJSONObject(0);
                    ArrayList<String> devicesList = new ArrayList<>();
                    ArrayList<String> idsList = new ArrayList<>();
                    // Checks device1..device3; missing or null entries are skipped. The two lists
                    // stay index-aligned for the dialog. Example: device1 "abc" with no modelo1
                    // gives the label "abc (N/A)" and the id "abc".
                    for (int i = 1; i <= 3; i++) {
                        String deviceKey = "device" + i;
                        String modeloKey = "modelo" + i;
                        if (first.has(deviceKey) && !first.isNull(deviceKey)) {
                            String idDevice = first.getString(deviceKey);
                            String modelo = first.optString(modeloKey, "N/A");
                            devicesList.add(idDevice + " (" + modelo + ")");
                            idsList.add(idDevice);
                        }
                    }
                    Activities.runOnUiSafe(LoginActivity.this, () -> {
                        if (devicesList.isEmpty()) Toast.makeText(LoginActivity.this,
                                "No hay dispositivos para mostrar.", Toast.LENGTH_SHORT).show();
                        else mostrarDialogDispositivos(devicesList, idsList);
                    });
                } catch (Exception e) {
                    toast("Error parseando sesiones activas: " + e.getMessage());
                }
            }
        });
    }

    private void mostrarDialogDispositivos(ArrayList<String> devices, ArrayList<String> idsList) {
        // Returns without a dialog when Activities.isAlive reports false for this activity.
        if (!Activities.isAlive(this)) return;
        CharSequence[] items = devices.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Dispositivos activos");
        // No item is preselected and no listener is set; the choice is read only when Eliminar is
        // pressed.
        builder.setSingleChoiceItems(items, -1, null);
        builder.setPositiveButton("Eliminar", (d, which) -> {
            // getCheckedItemPosition gives -1 when nothing was picked, which the check below turns
            // into a toast.
            int checked = ((AlertDialog) d).getListView().getCheckedItemPosition();
            if (checked >= 0) {
                String deviceToRemove = idsList.get(checked);
                eliminarDevice(deviceToRemove);
            } else toast("No se seleccionó ningún dispositivo.");
        });
        builder.setNegativeButton("Cancelar", (d, which) -> d.dismiss());
        AlertDialog dlg = builder.create();
        DialogFocus.applyTv(dlg); // foco TV antes de show()
        // A failure to show the dialog is swallowed.
        try { dlg.show(); } catch (Throwable ignored) {}
    }

    /**
     * Posts only the device id; on a 2xx reply the last attempt is repeated: autologin when
     * autologinOrigin is set, otherwise the password login.
     */
    private void eliminarDevice(String deviceId) {
        RequestBody formBody = new FormBody.Builder().add("id", deviceId).build();
        Request request = new Request.Builder().url(URL_ELIMINAR_DEVICE).post(formBody).build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                toast("Error al eliminar dispositivo: " + e.getMessage());
            }
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The success body is not read, only closed.
                if (response != null && response.isSuccessful()) {
                    safeClose(response);
                    Activities.runOnUiSafe(LoginActivity.this, () -> {
                        Toast.makeText(LoginActivity.this, "Dispositivo eliminado con éxito.", Toast.LENGTH_SHORT).show();
                        if (autologinOrigin != null) ejecutarAutologin(usuarioIntento, autologinOrigin);
                        else ejecutarLogin(usuarioIntento, passwordIntento, deviceID, model);
                    });
                } else {
                    safeClose(response);
                    toast("Error del servidor al eliminar dispositivo.");
                }
            }
        });
    }

    /**
     * try-with-resources closes the response on every path; the result is null for a null
     * response, a non-2xx code, a missing body or a read error.
     */
    private static String readBody(Response response) {
        if (response == null) return null;
        try (Response r = response) {
            if (!r.isSuccessful()) return null;
            ResponseBody body = r.body();
            return (body != null) ? body.string() : null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Null-tolerant close that ignores any error from closing.
     */
    private static void safeClose(Response r) { if (r != null) try { r.close(); } catch (Throwable ignored) {} }
}
