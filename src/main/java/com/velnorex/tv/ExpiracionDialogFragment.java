/*
 * Shows a full-screen dialog that cannot be cancelled, for an account whose subscription has
 * expired. It offers WhatsApp contact (an app link button or a QR code), a retry of the
 * verification and a way to close the app. onCreateDialog builds every view in code from the email
 * and optional phone passed through newInstance. Device checks (TV mode, WhatsApp installed, wide
 * layout, screen height) decide which pieces appear and how large they are. Between onStart and
 * onStop the fragment is registered as a status listener on a hosting Verificaciones and dismisses
 * itself once told the account is no longer expired. Button clicks and the back key cast the host
 * to Verificaciones, so another host activity would throw there.
 */
package com.velnorex.tv;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velnorex.tv.core.DialogFocus;
import com.velnorex.tv.core.TvDetection;

import java.util.EnumMap;
import java.util.Map;

/**
 * Implements the expiry listener so a status change reported by the host activity can close this
 * dialog without user input.
 */
public class ExpiracionDialogFragment extends DialogFragment implements Verificaciones.ExpStatusListener {

    /**
     * Bundle keys that carry the email and phone from newInstance to onCreateDialog.
     */
    private static final String ARG_CORREO = "arg_correo";
    private static final String ARG_TEL    = "arg_tel";

    /**
     * Fixed view ids for the action buttons, so the focus links set in the show listener can point
     * at them; the copy button gets a generated id instead.
     */
    private static final int ID_BTN_ACTIVAR = 0x2001;
    private static final int ID_BTN_RETRY   = 0x2003;
    private static final int ID_BTN_CERRAR  = 0x2004;

    /**
     * The phone may be null; onCreateDialog treats null, blank or the literal text "null" as no
     * phone, which hides the QR code, the phone row and the activate button.
     */
    public static ExpiracionDialogFragment newInstance(@NonNull String correo, @Nullable String telefono) {
        Bundle b = new Bundle();
        b.putString(ARG_CORREO, correo);
        b.putString(ARG_TEL,    telefono);
        ExpiracionDialogFragment f = new ExpiracionDialogFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * Kept so the delayed re-enable after a retry can give focus back to the retry button.
     */
    private AppCompatButton btnRetryRef;

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's window exists by onStart, so it is stretched to fill the screen here.
        Dialog dlg = getDialog();
        if (dlg != null && dlg.getWindow() != null) {
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Registration is undone in onStop, so callbacks only arrive while the fragment is
        // started; any Throwable is swallowed so a failing host never breaks the lifecycle.
        try {
            if (getActivity() instanceof Verificaciones) {
                ((Verificaciones) getActivity()).addExpStatusListener(this);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (getActivity() instanceof Verificaciones) {
                ((Verificaciones) getActivity()).removeExpStatusListener(this);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onExpStatusChanged(boolean isExpired) {
        // Only the non-expired case acts; isAdded and getDialog guard against a late callback.
        // Dismissing with state loss allowed avoids an exception if the activity has already saved
        // its state.
        if (!isExpired && isAdded() && getDialog() != null) {
            try { dismissAllowingStateLoss(); } catch (Throwable ignored) {}
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Cancelling is blocked here, again in the builder, and the back key is intercepted
        // further down, so the dialog can only leave through the status callback or the close
        // button.
        setCancelable(false);
        final Context ctx = requireContext();

        // Missing arguments give an empty email and a null phone.
        final String correo = getArguments() != null ? getArguments().getString(ARG_CORREO) : "";
        final String telRaw = getArguments() != null ? getArguments().getString(ARG_TEL)    : null;

        final boolean hasTel = hasTelefonoValido(telRaw);

        final boolean isTV      = isAndroidTV(ctx);
        final boolean waPkg     = isWhatsAppInstalled(ctx);
        // Two flags, never both true. On a phone with WhatsApp and a valid number: showQr false,
        // canActivate true. On TV: showQr true, canActivate false. On a phone without WhatsApp: QR
        // only.
        final boolean showQr    = hasTel && (isTV || !waPkg);
        final boolean canActivate = hasTel && !isTV && waPkg;

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // TV is always laid out wide, whatever the orientation.
        final boolean isWide = isWideLayout(ctx) || isTV;

        // Text sizes are multiplied by this factor. For example, a 720 px tall screen gets 0.90,
        // so body text is 16 × 0.90 = 14.4 sp.
        float scale;
        if (dm.heightPixels >= 1080) scale = 1.00f;
        else if (dm.heightPixels >= 800) scale = 0.95f;
        else scale = 0.90f;

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = dp(ctx, 22);
        root.setPadding(pad, pad, pad, pad);

        // Descendants get focus before the root. The root is also made focusable so its own key
        // listener can receive keys.
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        TextView h1 = new TextView(ctx);
        h1.setText("⚠ Tu suscripción está inactiva");
        h1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22 * scale);
        h1.setTextColor(Color.parseColor("#C62828"));
        h1.setPadding(0, 0, 0, dp(ctx, 6));
        h1.setFocusable(false);
        root.addView(h1);

        String mensajeBase =
                "La cuenta asociada a " + correo + " ha expirado.\n" +
                        "Para continuar necesitás reactivar tu servicio.\n\n" +
                        "Recordá renovar dentro de 10 días desde el vencimiento para evitar recargos o demoras.";
        TextView body = new TextView(ctx);
        body.setText(mensajeBase);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * scale);
        body.setTextColor(Color.DKGRAY);
        body.setFocusable(false);
        root.addView(body);

        TextView banner = new TextView(ctx);
        banner.setText("¿Ya renovaste? Tocá VERIFICAR y seguirás mirando al instante.");
        banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * scale);
        banner.setTextColor(Color.parseColor("#1B5E20"));
        banner.setTypeface(banner.getTypeface(), Typeface.BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#C8E6C9"));
        bg.setCornerRadius(dp(ctx, 10));
        bg.setStroke(dp(ctx, 1), Color.parseColor("#66BB6A"));
        banner.setBackground(bg);
        int pb = dp(ctx, 12);
        banner.setPadding(pb, dp(ctx, 10), pb, dp(ctx, 10));
        LinearLayout.LayoutParams lpBanner = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBanner.setMargins(0, dp(ctx, 12), 0, 0);
        root.addView(banner, lpBanner);

        LinearLayout mainRow = new LinearLayout(ctx);
        // Wide layouts place the QR column and the text column side by side; narrow ones stack
        // them.
        mainRow.setOrientation(isWide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mainRow.setPadding(0, dp(ctx, 12), 0, 0);
        root.addView(mainRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // ===== QR =====
        if (showQr) {
            int qrSize;
            if (!isWide) {
                qrSize = dp(ctx, 200);
            } else {
                // Example at density 2 on a 1920×1080 TV: pad is 44 px, so cw = (1920 − 88) / 2 −
                // 28 = 888 and ch = 648. min(888, 648) = 648, which already lies inside [600,
                // 880], so the QR code is 648 px.
                int cw = (dm.widthPixels - pad * 2) / 2 - dp(ctx, 14);
                int ch = (int) (dm.heightPixels * 0.60f);
                int min = dp(ctx, isTV ? 300 : 180);
                int max = dp(ctx, isTV ? 440 : 300);
                qrSize = Math.max(min, Math.min(Math.min(cw, ch), max));
            }

            LinearLayout qrCol = new LinearLayout(ctx);
            qrCol.setOrientation(LinearLayout.VERTICAL);
            qrCol.setGravity(Gravity.CENTER);
            // With zero width and weight 1 when wide, the QR column and the text column share the
            // row equally.
            LinearLayout.LayoutParams lpCol = new LinearLayout.LayoutParams(
                    isWide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    isWide ? 1f : 0f);
            if (isWide) lpCol.setMargins(0, 0, dp(ctx, 14), 0);
            else lpCol.setMargins(0, 0, 0, dp(ctx, 10));
            mainRow.addView(qrCol, lpCol);

            ImageView iv = new ImageView(ctx);
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setFocusable(false);
            LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(qrSize, qrSize);
            lpImg.gravity = Gravity.CENTER_HORIZONTAL;
            qrCol.addView(iv, lpImg);

            // The QR code encodes a wa.me link. A null bitmap from a failed encode just leaves the
            // image view empty.
            String url = buildWhatsAppUrlForQr(telRaw, correo);
            Bitmap qr = generateQrBitmap(url, qrSize);
            if (qr != null) iv.setImageBitmap(qr);
        }

        LinearLayout textCol = new LinearLayout(ctx);
        textCol.setOrientation(LinearLayout.VERTICAL);
        mainRow.addView(textCol, new LinearLayout.LayoutParams(
                isWide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                isWide ? 1f : 0f));

        TextView ins = new TextView(ctx);
        ins.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * scale);
        ins.setTextColor(Color.BLACK);
        ins.setFocusable(false);
        // The instructions change with the flags: a WhatsApp line and an optional QR line when a
        // phone exists, otherwise a line telling the user to contact the provider.
        StringBuilder sb = new StringBuilder();
        sb.append("Cómo reactivar:\n");
        if (hasTel) {
            sb.append("• Escribinos por WhatsApp para reactivar tu cuenta.\n");
            if (showQr) sb.append("• También podés escanear el QR.\n");
        } else {
            sb.append("• Contactá a tu proveedor.\n");
        }
        sb.append("• Luego, presioná “Reintentar verificación”.");
        ins.setText(sb.toString());
        textCol.addView(ins);

        if (hasTel) {
            LinearLayout rowPhone = new LinearLayout(ctx);
            rowPhone.setOrientation(LinearLayout.HORIZONTAL);
            rowPhone.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            rowPhone.setPadding(0, dp(ctx, 8), 0, 0);

            TextView phoneInfo = new TextView(ctx);
            phoneInfo.setText("WhatsApp: " + telRaw);
            phoneInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17 * scale);
            phoneInfo.setTextColor(Color.BLACK);
            rowPhone.addView(phoneInfo, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            // Copies the phone exactly as given, not the digit-only form used in the QR link.
            AppCompatButton btnCopy = makeTvButton(ctx, "Copiar", View.generateViewId());
            btnCopy.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("whatsapp", telRaw));
                    toast(ctx, "Número copiado");
                }
            });
            rowPhone.addView(btnCopy);

            textCol.addView(rowPhone);
        }

        // ===== Botones =====
        LinearLayout actions = new LinearLayout(ctx);
        // TV puts the buttons in a right-aligned row; other devices get a centred, full-width
        // column.
        boolean stackButtons = !isTV; // TV: botones en fila; móvil/tablet: en columna
        actions.setOrientation(stackButtons ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        actions.setGravity(stackButtons ? Gravity.CENTER_HORIZONTAL : (Gravity.END));
        actions.setPadding(0, dp(ctx, 16), 0, 0);

        // Stays null when activation is unavailable; the focus-link and style helpers accept null
        // and skip it.
        AppCompatButton btnActivate = null;
        if (canActivate) {
            btnActivate = makeTvButton(ctx, "Activar cuenta", ID_BTN_ACTIVAR);
            final String msg = "Hola, mi cuenta ha expirado y necesito re-activarla. Mi correo de PLAY DIGITAL es: ";
            btnActivate.setOnClickListener(v -> {
                // Builds an api.whatsapp.com link from the raw phone and the host activity's
                // usuario field, URL-encoding only the message text, then opens it with
                // ACTION_VIEW.
                String wa  = "https://api.whatsapp.com/send?phone=" + telRaw + "&text="
                        + Uri.encode(msg + ((Verificaciones) requireActivity()).usuario);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(wa)));
            });
            addActionButton(ctx, actions, btnActivate, stackButtons, true);
        }

        AppCompatButton btnRetry = makeTvButton(ctx, "VERIFICAR", ID_BTN_RETRY);
        btnRetry.setBackground(makeRounded(Color.parseColor("#2E7D32"), ctx));
        btnRetryRef = btnRetry;
        // The button is disabled and relabelled while the host re-verifies, then restored after a
        // fixed 900 ms whatever the outcome. This blocks rapid repeat taps and puts focus back on
        // the button.
        btnRetry.setOnClickListener(v -> {
            v.setEnabled(false);
            btnRetry.setText("Verificando…");
            ((Verificaciones) requireActivity()).reintentarVerificacion();
            v.postDelayed(() -> {
                v.setEnabled(true);
                btnRetry.setText("VERIFICAR");
                if (btnRetryRef != null) btnRetryRef.requestFocus();
            }, 900);
        });
        // Counts as first only when no activate button precedes it, so the first visible button
        // never gets a leading margin.
        addActionButton(ctx, actions, btnRetry, stackButtons, !canActivate);

        AppCompatButton btnClose = makeTvButton(ctx, "Cerrar aplicación", ID_BTN_CERRAR);
        btnClose.setOnClickListener(v -> {
            ((Verificaciones) requireActivity()).cerrarAplicacionSegura();
        });
        addActionButton(ctx, actions, btnClose, stackButtons, false);

        textCol.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        //  SCROLL CONTENEDOR
        ScrollView scroll = new ScrollView(ctx);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Color.WHITE);
        // Wrapping in a ScrollView lets the content scroll on short screens; fillViewport lets the
        // white root fill the whole height.
        scroll.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // ===== Diálogo =====
        AlertDialog dlg = new MaterialAlertDialogBuilder(ctx)
                .setCancelable(false)
                .setView(scroll)
                .create();

        // Only ACTION_UP of the back key is consumed, and it closes the app instead of the dialog;
        // every other key passes through.
        dlg.setOnKeyListener((d, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_UP) return false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                ((Verificaciones) requireActivity()).cerrarAplicacionSegura();
                return true;
            }
            return false;
        });

        // Handler extra para DPAD (OK/Enter)
        root.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_UP) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                View focused = v.findFocus();
                if (focused != null && focused.isClickable()) {
                    focused.performClick();
                    return true;
                }
            }
            return false;
        });

        // === Estilo y focus cuando se muestre el diálogo ===
        final AppCompatButton fBtnActivate = btnActivate;
        final AppCompatButton fBtnRetry = btnRetry;
        final AppCompatButton fBtnClose = btnClose;

        // Runs once the window is showing. The isAdded check skips the work if the fragment has
        // already been detached.
        dlg.setOnShowListener(d -> {
            if (!isAdded()) return;
            DialogFocus.register(((Dialog) d).getWindow());

            // Initial focus goes to the activate button when present, otherwise to retry. Focus is
            // requested a second time 50 ms later in case something else took it while the layout
            // settled.
            View target = canActivate ? fBtnActivate : fBtnRetry;
            if (target != null) {
                target.requestFocus();
                target.postDelayed(() -> { if (isAdded()) target.requestFocus(); }, 50);
            }

            // Focus links follow the layout direction. When activate is null its link is skipped
            // and retry stays the first stop.
            if (stackButtons) {
                linkFocusVert(fBtnActivate, fBtnRetry);
                linkFocusVert(fBtnRetry,   fBtnClose);
            } else {
                linkFocusHoriz(fBtnActivate, fBtnRetry);
                linkFocusHoriz(fBtnRetry,   fBtnClose);
            }

            // Focus styling is attached after showing, so each button's look follows focus from
            // then on.
            styleAsTvButton(fBtnActivate);
            styleAsTvButtonGreen(fBtnRetry);
            styleAsTvButton(fBtnClose);
        });

        return dlg;
    }

    // ============= Helpers UI =============

    private AppCompatButton makeTvButton(Context ctx, String text, int id) {
        // Passing View.NO_ID yields a generated id, so every button has an id usable in focus
        // links.
        AppCompatButton b = new AppCompatButton(ctx);
        b.setId(id == View.NO_ID ? View.generateViewId() : id);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(ctx,14), dp(ctx,12), dp(ctx,14), dp(ctx,12));
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setClickable(true);
        b.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        b.setBackground(makeRounded(Color.parseColor("#1E88E5"), b.getContext()));
        return b;
    }

    private void styleAsTvButton(View v) {
        if (v == null) return;
        // On focus the button gets the lighter background, a 4% scale-up and a 4 dp elevation;
        // losing focus restores the flat, unscaled look.
        v.setOnFocusChangeListener((vv, hasFocus) -> {
            Context c = vv.getContext();
            if (c == null) return;

            vv.setBackground(makeRounded(Color.parseColor(hasFocus ? "#42A5F5" : "#1E88E5"), c));
            vv.setScaleX(hasFocus ? 1.04f : 1f);
            vv.setScaleY(hasFocus ? 1.04f : 1f);
            vv.setElevation(hasFocus ? dp(c, 4) : 0f);
        });
    }

    private void styleAsTvButtonGreen(View v) {
        if (v == null) return;
        v.setOnFocusChangeListener((vv, hasFocus) -> {
            Context c = vv.getContext();
            if (c == null) return;

            vv.setBackground(makeRounded(Color.parseColor(hasFocus ? "#43A047" : "#2E7D32"), c));
            vv.setScaleX(hasFocus ? 1.06f : 1f);
            vv.setScaleY(hasFocus ? 1.06f : 1f);
            // Unlike the blue style, the green button keeps a 2 dp elevation when unfocused and
            // grows 6% on focus.
            vv.setElevation(dp(c, hasFocus ? 6 : 2));
        });
    }

    /**
     * A new drawable is built each call, so buttons never share a mutable background.
     */
    private GradientDrawable makeRounded(int color, Context ctx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(ctx,16));
        return g;
    }

    private void addActionButton(Context ctx, LinearLayout parent, View v,
                                 boolean stackButtons, boolean first) {
        // A column gives full-width buttons separated by a 10 dp top margin; a row gives
        // wrap-content buttons separated by an 8 dp left margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                stackButtons ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!first) {
            if (stackButtons) lp.topMargin = dp(ctx, 10); else lp.leftMargin = dp(ctx, 8);
        }
        v.setLayoutParams(lp);
        parent.addView(v);
    }

    private void linkFocusHoriz(View left, View right) {
        // Links both directions only when both views exist; a null side leaves the default focus
        // search in place.
        if (left == null || right == null) return;
        left.setNextFocusRightId(right.getId());
        right.setNextFocusLeftId(left.getId());
    }

    private void linkFocusVert(View up, View down) {
        if (up == null || down == null) return;
        up.setNextFocusDownId(down.getId());
        down.setNextFocusUpId(up.getId());
    }

    private int dp(Context c, int dp) {
        // Converts dp to pixels with rounding. For example, 22 dp at density 1.5 gives 33 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    private void toast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    private boolean hasTelefonoValido(@Nullable String tel) {
        // Trims before both checks, so "  " and " NULL " both count as having no phone.
        return tel != null && !tel.trim().isEmpty() && !"null".equalsIgnoreCase(tel.trim());
    }

    private boolean isWhatsAppInstalled(Context ctx) {
        try {
            // Looking up the package info succeeds only if the package is installed;
            // NameNotFoundException means it is not.
            ctx.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean isAndroidTV(Context ctx) {
        return TvDetection.isTvMode(ctx);
    }

    private boolean isWideLayout(Context ctx) {
        Configuration cfg = ctx.getResources().getConfiguration();
        boolean landscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Wide means landscape, or a smallest screen width of at least 600 dp in any orientation.
        boolean sw600 = cfg.smallestScreenWidthDp >= 600;
        return landscape || sw600;
    }

    private String buildWhatsAppUrlForQr(String telefono, String correo) {
        // Keeps only digits and '+'. For example, "+1 (555) 010-9999" becomes "+15550109999". A
        // null phone gives an empty number in the link.
        String tel = (telefono == null) ? "" : telefono.replaceAll("[^\\d+]", "");
        String base = "https://wa.me/" + tel + "?text=";
        String msg  = "Hola, mi cuenta ha expirado y necesito re-activarla. Mi correo de PLAY DIGITAL es: " + correo;
        return base + Uri.encode(msg);
    }

    private Bitmap generateQrBitmap(String data, int size) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // A margin of 1 module keeps a thin quiet zone while the code fills most of the
            // requested square.
            hints.put(EncodeHintType.MARGIN, 1);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix m = writer.encode(data, BarcodeFormat.QR_CODE, size, size, hints);
            int w = m.getWidth(), h = m.getHeight();
            // Sized from the matrix, which QRCodeWriter scales up to the requested size, then
            // filled pixel by pixel with black for set modules and white elsewhere.
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) {
                bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
