package com.velnorex.tv.core;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velnorex.tv.Canal;
import com.velnorex.tv.Categoria;
import com.velnorex.tv.PreferencesManager;

import java.util.Locale;

/**
 * PIN parental para contenido adulto, exigido cuando el plan es "1".
 */
public final class AdultPinGate {

    /** Plan que requiere PIN. */
    private static final String PLAN_CON_PIN = "1";

    // El desbloqueo de adultos vale para toda la categoría y queda ligado al email y
    // dispositivo de la sesión. Válido hasta salir de la categoría o cambiar la sesión.
    private static String unlockedCategory;
    private static String unlockedEmail;
    private static String unlockedDevice;

    private AdultPinGate() { }

    private static String categoryKey(String cat) {
        // Null maps to "ADULTOS", so channels without a stored key share one unlock entry.
        // Example: " Adultos  xxx " becomes "ADULTOS XXX".
        return cat == null ? "ADULTOS" : cat.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Determina si la categoría es adulto.
     * @param cat Categoria.
     * @return {@code TRUE} si la categoría es adulto, {@code FALSE} si no.
     */
    public static boolean isAdultCategory(Categoria cat) {
        return cat != null && isAdultCategoryName(cat.getName());
    }

    /**
     * Determina si el nombre es de categoría adulto.
     * @param name Nombre de la categoría.
     * @return {@code TRUE} si la categoría es adulto, {@code FALSE} si no.
     */
    public static boolean isAdultCategoryName(String name) {
        if (name == null) return false;
        String key = categoryKey(name);
        // Substring match on the normalized key, so case and spacing are ignored and "CANALES
        // ADULTOS" or "XXX PLUS" both count.
        return key.contains("XXX") || key.contains("ADULTO");
    }

    /**
     * Marca los canales de la categoría como adulto.
     * @param cat Categoría.
     */
    public static void markAdultCategory(Categoria cat) {
        // Channel flags are only ever set here, never cleared.
        if (!isAdultCategory(cat) || cat.getLista() == null) return;
        for (Canal c : cat.getLista()) {
            if (c == null) continue;
            c.setAdult(true);
            // The stored key is the normalized name, so it matches the key that unlockCategory
            // records for the same category.
            c.setAdultCategoryKey(categoryKey(cat.getName()));
        }
    }

    /**
     * Salir de la categoría adulto.
     */
    public static synchronized void leaveAdultCategory() {
        unlockedCategory = null;
        unlockedEmail = null;
        unlockedDevice = null;
    }

    /**
     * Synchronized with unlockCategory and leaveAdultCategory, so the three fields are always read
     * and changed together.
     */
    private static synchronized boolean isUnlocked(Context ctx, String category) {
        if (unlockedCategory == null) return false;
        PreferencesManager pm = new PreferencesManager(ctx);
        // La sesion desbloqueada tambien caduca si cambia la sesion o el equipo.
        if (!pm.isLoggedIn() || !pm.isPinSet() || pm.isLocked()
                || !planRequierePin(pm.getPlan())
                || !pm.getUserEmail().equals(unlockedEmail)
                || !pm.getDeviceID().equals(unlockedDevice)) {
            // Any mismatch wipes the whole unlock, not just this category, so the next entry asks
            // for the PIN again.
            leaveAdultCategory();
            return false;
        }
        // Exact key match; unlocking one adult category never opens another.
        return unlockedCategory.equals(category);
    }

    /**
     * Desbloquea la categoría pedida mientras la sesión siga activa.
     * @param category Nombre de la categoría.
     * @param pm Administrador de preferencias.
     */
    private static synchronized void unlockCategory(String category, PreferencesManager pm) {
        unlockedCategory = category;
        unlockedEmail = pm.getUserEmail();
        unlockedDevice = pm.getDeviceID();
    }

    /**
     * Determina si la categoría está bloqueada.
     * @param ctx Contexto.
     * @param cat Categoría.
     * @return {@code TRUE} si la categoría está bloqueada, {@code FALSE} si no.
     */
    public static boolean isCategoryLocked(Context ctx, Categoria cat) {
        if (!isAdultCategory(cat)) return false;
        PreferencesManager pm = new PreferencesManager(ctx);
        // Only the PIN plan locks adult categories; on any other plan they are open.
        return planRequierePin(pm.getPlan()) && !isUnlocked(ctx, categoryKey(cat.getName()));
    }

    /**
     * Determina si el canal está bloqueado.
     * @param ctx Contexto.
     * @param canal Clase Canal.
     * @return {@code TRUE} si está bloqueado, {@code FALSE} si no.
     */
    public static boolean isChannelLocked(Context ctx, Canal canal) {
        if (canal == null) return false;
        PreferencesManager pm = new PreferencesManager(ctx);
        // An explicit per-name PIN locks the channel regardless of plan, adult flag or category
        // unlock.
        return (canal.getName() != null && pm.estaProtegidoPorPin(canal.getName()))
                || (canal.isAdult() && planRequierePin(pm.getPlan())
                && !isUnlocked(ctx, categoryKey(canal.getAdultCategoryKey())));
    }

    /**
     * Entrar a una categoría. Si es adultos (y el plan tiene el pin), entonces se
     * pide PIN una sola vez para desbloquear TODA la categoria
     * @param act activity asociada.
     * @param cat categoria.
     * @param onGranted Listener callback.
     */
    public static void gateCategory(Activity act, Categoria cat, OnGranted onGranted) {
        if (!Activities.isAlive(act)) return;
        // Marking runs before the checks, so the channels carry the adult flag and key even when
        // no PIN is asked.
        markAdultCategory(cat);

        PreferencesManager pm = new PreferencesManager(act);
        if (!isAdultCategory(cat)) {
            // Entering a non-adult category drops the unlock, so returning to the adult one
            // prompts again.
            leaveAdultCategory();
            onGranted.run();
            return;
        }

        if (!planRequierePin(pm.getPlan())) {
            leaveAdultCategory();
            onGranted.run();
            return;
        }

        String category = categoryKey(cat.getName());
        if (isUnlocked(act, category)) {
            onGranted.run();
            return;
        }

        requestCategoryPin(act, pm, category, onGranted);
    }

    /**
     * Solicitar PIN.
     * @param act activity asociada.
     * @param pm preferencias del sistema.
     * @param category nombre de la categoria.
     * @param onGranted Listener callback.
     */
    private static void requestCategoryPin(Activity act, PreferencesManager pm, String category, OnGranted onGranted) {
        // The old unlock is cleared before prompting, so cancelling the dialog leaves everything
        // locked.
        leaveAdultCategory();

        // Captura la sesion para descartar un desbloqueo asincronico tras logout o cambio.
        String sessionEmail = pm.getUserEmail();
        String sessionDevice = pm.getDeviceID();

        requestPin(act, pm, "Categoría de adultos", "Ingresá tu PIN para abrir esta categoría y recorrer sus canales.", () -> {
            // The PIN callback can run after a logout or a session change. The unlock is then
            // dropped silently and onGranted is not called.
            if (!Activities.isAlive(act) || !pm.isLoggedIn()
                    || !sessionEmail.equals(pm.getUserEmail())
                    || !sessionDevice.equals(pm.getDeviceID())) {
                return;
            }
            unlockCategory(category, pm);
            onGranted.run();
        });
    }

    /**
     * Solicitar pin.
     * @param act actividad.
     * @param pm preferencias del sistema.
     * @param title Título.
     * @param message mensaje del popup.
     * @param onGranted listener callback.
     */
    private static void requestPin(Activity act, PreferencesManager pm, String title, String message, OnGranted onGranted) {
        // While locked, only a toast is shown and onGranted is never called. The caller gets no
        // failure callback.
        if (pm.isLocked()) {
            Toast.makeText(act, "PIN bloqueado por intentos fallidos. Esperá unos segundos.", Toast.LENGTH_LONG).show();
            return;
        }

        if (!pm.isPinSet()) {
            // With no PIN yet, creating one counts as passing: onGranted runs right after saving.
            mostrarDialogoCrearPin(act, pm, onGranted);
        } else {
            mostrarDialogoValidarPin(act, pm, title, message, onGranted);
        }
    }

    /**
     * Determina si el plan requiere PIN.
     * @param plan String de la variable plan.
     * @return {@code TRUE} si requiere PIN, {@code FALSE} si no.
     */
    public static boolean planRequierePin(String plan) {
        // The plan is trimmed, so " 1 " requires a PIN; null never does.
        return plan != null && PLAN_CON_PIN.equals(plan.trim());
    }

    /**
     * Entrada a un canal.
     * @param act actividad asociada.
     * @param canal Clase Canal.
     * @param onGranted Listener callback.
     */
    public static void gate(Activity act, Canal canal, OnGranted onGranted) {
        // No se hace nada si la Activity ya no está viva; un canal nulo pasa directo.
        if (!Activities.isAlive(act)) return;
        if (canal == null) { onGranted.run(); return; }

        PreferencesManager pm;
        try {
            // If preferences cannot be built, access is granted rather than blocked.
            pm = new PreferencesManager(act);
        } catch (Throwable t) {
            // Si no se pueden leer las preferencias, se deja pasar.
            onGranted.run();
            return;
        }

        String plan = pm.getPlan();
        String nombre = canal.getName();

        boolean pinPorPlan = planRequierePin(plan) && canal.isAdult();
        boolean pinExplicito = nombre != null && pm.estaProtegidoPorPin(nombre);

        // A non-adult channel, or any channel on a plan without PIN, drops the category unlock.
        if (!canal.isAdult() || !planRequierePin(plan)) {
            leaveAdultCategory();
        }

        String adultCategory = categoryKey(canal.getAdultCategoryKey());
        // If both PINs apply and the category is still locked, only the category PIN is asked.
        // Once the category is unlocked, the explicit PIN is asked instead.
        if (pinPorPlan && !isUnlocked(act, adultCategory)) {
            requestCategoryPin(act, pm, adultCategory, onGranted);
        } else if (pinExplicito) {
            requestPin(act, pm, "Control de acceso", "Ingresá tu PIN para ver este contenido.", onGranted);
        } else {
            onGranted.run();
        }
    }

    /**
     * Crear un pin.
     * @param act actividad asociada.
     * @param pm Preferencias.
     * @param onGranted Listener callback.
     */
    private static void mostrarDialogoCrearPin(Activity act, PreferencesManager pm, OnGranted onGranted) {
        final EditText input = new EditText(act);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setHint("PIN numérico");
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle("Configurar PIN adulto")
                .setMessage("Este contenido está protegido por control parental.\n\n"
                        + "Creá un PIN numérico sólo para esta instalación de la app. "
                        + "Recordalo, porque se usará al entrar a las categorías de adultos.")
                .setView(input)
                .setPositiveButton("Guardar", (d, w) -> {
                    // Any non-empty trimmed text is saved; nothing here checks its length.
                    String p = input.getText().toString().trim();
                    // The builder's button handler closes the dialog even on this early return, so
                    // an empty entry ends the flow without granting.
                    if (p.isEmpty()) {
                        Toast.makeText(act, "Debés ingresar un PIN.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    pm.savePin(p);
                    Toast.makeText(act, "PIN guardado. Válido sólo en esta instalación.", Toast.LENGTH_LONG).show();
                    onGranted.run();
                })
                .setNegativeButton("Cancelar", null)
                .create();
        DialogFocus.applyTv(dialog);
        // Done/Go/Enter en el teclado equivale a presionar Guardar.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                // The isShowing check keeps Enter from clicking a button on a dialog that is
                // already closed.
                if (dialog.isShowing()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                // Returning true consumes the key, so the IME does not act on it again.
                return true;
            }
            return false;
        });
        dialog.show();
    }

    /**
     * Validar pin.
     * @param act Actividad.
     * @param pm Preferencias del sistema.
     * @param onGranted listener callback.
     */
    private static void mostrarDialogoValidarPin(Activity act, PreferencesManager pm, OnGranted onGranted) {
        mostrarDialogoValidarPin(act, pm, "Control de acceso", "Ingresá tu PIN para ver este contenido.", onGranted);
    }

    /**
     * Validar pin.
     * @param act Actividad.
     * @param pm Preferencias del sistema.
     * @param title Título del popup.
     * @param message Mensaje del popup.
     * @param onGranted listener callback.
     */
    private static void mostrarDialogoValidarPin(Activity act, PreferencesManager pm, String title, String message, OnGranted onGranted) {
        final EditText input = new EditText(act);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setHint("PIN");
        // El click de "Aceptar" se reemplaza al mostrarse el dialog, para poder validar
        // y rechazar un PIN incorrecto sin cerrarlo.
        final AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton("Aceptar", null)
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.setOnShowListener(d -> {
            DialogFocus.register(dialog.getWindow());
            input.requestFocus();
            // getButton only returns the button once the dialog is shown, hence the setup inside
            // the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String p = input.getText().toString().trim();
                if (p.isEmpty()) {
                    Toast.makeText(act, "Ingresá el PIN.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (pm.validarPin(p)) {
                    dialog.dismiss();
                    onGranted.run();
                } else if (pm.isLocked()) {
                    Toast.makeText(act, "PIN incorrecto. Se bloquearon los intentos durante unos segundos.", Toast.LENGTH_LONG).show();
                    // Closing on lock does not call onGranted.
                    dialog.dismiss();
                } else {
                    Toast.makeText(act, "PIN incorrecto.", Toast.LENGTH_SHORT).show();
                    // A wrong PIN clears the field and keeps the dialog open for another try.
                    input.setText("");
                    input.requestFocus();
                }
            });
        });
        // Done/Go/Enter en el teclado equivale a presionar Aceptar.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                if (dialog.isShowing()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                return true;
            }
            return false;
        });
        dialog.show();
    }

    /**
     * Pedir pin existente.
     * @param act Actividad.
     * @param title Título.
     * @param message Mensaje.
     * @param onGranted listener callback.
     */
    public static void requireExistingPin(Activity act, String title, String message, OnGranted onGranted) {
        // No se hace nada si la Activity ya no está viva.
        if (!Activities.isAlive(act)) return;
        PreferencesManager pm;
        try {
            pm = new PreferencesManager(act);
        } catch (Throwable t) {
            // As in gate, unreadable preferences grant access.
            onGranted.run();
            return;
        }
        // With no PIN set there is nothing to check, unlike requestPin, which asks to create one.
        if (!pm.isPinSet()) { onGranted.run(); return; }
        if (pm.isLocked()) {
            Toast.makeText(act, "PIN bloqueado por intentos fallidos. Esperá unos segundos.", Toast.LENGTH_LONG).show();
            return;
        }
        mostrarDialogoValidarPin(act, pm, title, message, onGranted);
    }

    /**
     * Interfaz que ejecuta la acción solicitada en el callback.
     */
    public interface OnGranted { void run(); }
}
