package com.velnorex.tv.youplay;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.velnorex.tv.R;
import com.velnorex.tv.core.FocusTelemetry;
import com.velnorex.tv.core.YouPlayFocusRailFlag;
import com.velnorex.tv.playlist.PlaylistItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter de la home YouPlay estilo YouTube:
 * - Row 0: canales extraídos de los videos cargados por las filas de categoría.
 * - Row 1 (opcional): live streams.
 * - Rows 2..N: una fila por categoría, cada una con un RecyclerView anidado HORIZONTAL.
 * <p>
 * Modelo de datos:
 * - Mantenemos una lista de {@link CategoryRow} con el estado de cada fila.
 * - Las filas de categoría se llenan a medida que los fetches resuelven.
 * - El row de canales se reconstruye incrementalmente a medida que aparecen videos nuevos.
 * <p>
 * Virtualización: el RecyclerView horizontal de cada {@link CategoryRowVH} usa un pool
 * compartido, así reciclamos VideoCell horizontales cross-row.
 */
public final class YouPlayHomeAdapter extends RecyclerView.Adapter<YouPlayHomeAdapter.RowVH> {

  private static final int MAX_CHANNELS_IN_RAIL = 16;

  private static final int TYPE_CHANNELS = 0;
  private static final int TYPE_LIVE = 1;
  private static final int TYPE_CATEGORY = 2;

  public interface Listener {
    void onVideoClicked(PlaylistItem item, List<PlaylistItem> categoryItems, String contextTitle);

    default void onVideoLongClicked(PlaylistItem item) {
      // no-op
    }

    void onChannelClicked(String channelId);

    /** El row de live no está cargado todavía; el host dispara la request. */
    default void onLiveRowNeedsLoad() {
      // no-op
    }

    /** Trigger para hidratar las items de la primera página de la categoría en {@code rowIndex}. */
    void onCategoryNeedsLoad(int rowIndex, YouPlayCategory category);

    /**
     * Trigger para pedir la página {@code page} de la categoría en {@code rowIndex}. El host
     * responde con {@code appendCategoryItems}.
     */
    default void onCategoryNeedsMore(int rowIndex, YouPlayCategory category, int page) {
      // no-op
    }

    /**
     * Se invoca con cada vista focaleable recién bindeada (celdas de video de las filas y rail de
     * canales). El host puede registrarla como destino para restaurar el foco. Default no-op para
     * no romper otros implementadores.
     */
    default void onHomeFeedFocusTargetBound(View view) {
      // no-op
    }
  }

  /**
   * Row de un canal individual en el rail horizontal. POJO mutable: lo armamos durante
   * {@code mergeChannelsFrom}.
   */
  public static final class ChannelEntry {
    public String channelId;
    public String channelName;
    public String thumbnail;
    public String subscriberLabel;
    public int appearances;
  }

  // ───── datos ─────

  private static final class CategoryRow {

    final YouPlayCategory meta;

    List<PlaylistItem> items; // null = aún no cargado

    boolean loading;

    boolean error;

    // ─── Paginación ───
    /** Última página cargada. */
    int loadedPage = 1;

    /** True mientras el fetch de la siguiente página está en curso. Evita doble fire. */
    boolean loadingMore;

    /** True cuando el host indicó que no hay más páginas. */
    boolean reachedEnd;

    /**
     * Contador de appends consecutivos vacíos. Con el flag encendido, al llegar a
     * {@link #EMPTY_APPEND_SOFT_STOP} se deja de paginar la fila.
     */
    int consecutiveEmptyAppends;

    CategoryRow(YouPlayCategory meta) {
      this.meta = meta;
    }
  }

  private static final class ChannelsRow {

    final Map<String, ChannelEntry> channels = new LinkedHashMap<>();

    boolean dirty = false;
  }

  private static final class LiveRow {

    List<PlaylistItem> items;

    boolean loading;

    boolean error;
  }

  private final Listener listener;

  private final RecyclerView.RecycledViewPool sharedVideoPool = new RecyclerView.RecycledViewPool();

  private final List<CategoryRow> categoryRows = new ArrayList<>();

  private final ChannelsRow channelsRow = new ChannelsRow();

  private final LiveRow liveRow = new LiveRow();

  private boolean showLiveRow = true;

  private boolean ready = false;

  /**
   * Referencia al {@link RecyclerView} principal donde este adapter está attached. Nullable; se
   * setea en {@link #onAttachedToRecyclerView} y se limpia en {@link #onDetachedFromRecyclerView}.
   * Se usa para evaluar el flag y ubicar los ViewHolders visibles de las filas.
   */
  private RecyclerView attachedRv;

  public YouPlayHomeAdapter(Listener listener) {
    this.listener = listener;
    // Stable ids let the outer list keep row views and focus across notifyDataSetChanged; category
    // rows derive theirs from the category id in getItemId.
    setHasStableIds(true);
  }

  /**
   * Reporta la cantidad de filas fijas (canales siempre + live opcional). El offset de filas de
   * categoría = {@code fixedRows}.
   */
  private int fixedRowCount() {
    // Worked example: with the live row, category 0 sits at adapter position 2; without it, at
    // position 1.
    return showLiveRow ? 2 : 1;
  }

  private int categoryIndexForAdapterPosition(int position) {
    return position - fixedRowCount();
  }

  private int adapterPositionForCategoryRow(int categoryIndex) {
    return categoryIndex + fixedRowCount();
  }

  private boolean isLiveAdapterPosition(int position) {
    return showLiveRow && position == 1;
  }

  // ───── API mutadora (UI thread) ─────

  /**
   * Construye el rail con las categorías (sin items todavía). Caller debe llamar {@link
   * #setCategoryItems} al ir llegando cada fetch.
   */
  public void setCategories(List<YouPlayCategory> categories) {
    setCategories(categories, true);
  }

  /** @param showLiveRowFlag si false, omitimos el row de live. */
  public void setCategories(List<YouPlayCategory> categories, boolean showLiveRowFlag) {
    // Changing whether the live row shows shifts every category position by one, so only a full
    // notifyDataSetChanged below keeps positions consistent.
    showLiveRow = showLiveRowFlag;
    categoryRows.clear();
    for (YouPlayCategory c : categories) {
      CategoryRow row = new CategoryRow(c);
      row.items = null; // marca "todavía no cargado"
      row.loading = false;
      row.error = false;
      categoryRows.add(row);
    }
    channelsRow.channels.clear();
    liveRow.items = null;
    liveRow.loading = false;
    liveRow.error = false;
    ready = true;
    // Until this first call, getItemCount reports 0 rows.
    notifyDataSetChanged();
  }

  /** Acceso público a la categoría meta. Útil para el host al forzar reload de una fila. */
  public YouPlayCategory getCategoryAt(int rowIndex) {
    if (rowIndex < 0 || rowIndex >= categoryRows.size()) return null;
    return categoryRows.get(rowIndex).meta;
  }

  /**
   * Setea los items de la primera página de la fila de categoría {@code rowIndex}. Reemplaza
   * cualquier contenido previo y resetea la paginación (loadedPage=1, reachedEnd=false). También
   * alimenta el row de canales.
   */
  public void setCategoryItems(int rowIndex, List<PlaylistItem> items) {
    if (rowIndex < 0 || rowIndex >= categoryRows.size()) return;
    CategoryRow row = categoryRows.get(rowIndex);
    // The model keeps the caller's list itself, and appendCategoryItems later calls addAll on it,
    // so a list passed here must accept additions.
    row.items = items;
    row.loading = false;
    row.error = false;
    // Reset paginación: el primer page load relanza la secuencia desde "1".
    row.loadedPage = 1;
    row.loadingMore = false;
    row.reachedEnd = false;
    row.consecutiveEmptyAppends = 0;
    notifyItemChanged(adapterPositionForCategoryRow(rowIndex));
    // Runs after the notify, so the channels rail gets its own separate change for position 0.
    mergeChannelsFrom(items);
  }

  /**
   * Append de la siguiente página a la fila de categoría {@code rowIndex}. Actualiza el modelo
   * {@link CategoryRow#items} y, si la fila está visible, el inner adapter vía {@link
   * VideoCellAdapter#addItems}/{@link VideoCellAdapter#setShowLoader}. {@code endReached} marca
   * que no hay más páginas.
   */
  public void appendCategoryItems(int rowIndex, List<PlaylistItem> page, boolean endReached) {
    if (rowIndex < 0 || rowIndex >= categoryRows.size()) return;
    CategoryRow row = categoryRows.get(rowIndex);
    // Cleared first, even for an empty or late page, so the row can request again on the next
    // trigger.
    row.loadingMore = false;
    if (endReached) row.reachedEnd = true;

    // Estado del flag FocusRail, evaluado con el contexto del RV principal.
    boolean flagOn =
        attachedRv != null && YouPlayFocusRailFlag.isEnabled(attachedRv.getContext());

    // loadedPage advances only on a non-empty page, so an empty page makes the next request ask
    // for the same page again. Example: loadedPage 3 with an empty append still requests page 4
    // next.
    if (!page.isEmpty()) {
      if (row.items == null) row.items = new ArrayList<>();
      row.items.addAll(page);
      row.loadedPage++;
      mergeChannelsFrom(page);
    }

    // Con el flag llevamos la racha de appends vacíos; el tope lo aplica triggerLoadMore.
    if (flagOn) {
      // A final page that comes back empty does not count toward the streak, and any page with
      // items resets it to 0.
      if (page.isEmpty() && !endReached) row.consecutiveEmptyAppends++;
      else if (!page.isEmpty()) row.consecutiveEmptyAppends = 0;
      FocusTelemetry.reportYouPlayLoadMore(
          page.size(),
          endReached,
          row.consecutiveEmptyAppends,
          row.consecutiveEmptyAppends >= 2);
    }

    // The model was updated above whether or not the row is on screen, so a later bind renders the
    // appended items from row.items.
    CategoryRowVH vh = visibleRowVH(rowIndex);
    VideoCellAdapter inner = vh != null ? vh.adapter : null;
    if (inner == null) {
      // No hay row viva: el modelo ya capturó el append para el próximo bind.
      return;
    }
    RecyclerView innerRecycler = vh.recycler;

    // Read before any mutation: the loader cell sits at index dataSize(), so a focused child at
    // prevSize means the loader held focus.
    int prevSize = inner.dataSize();
    View prevFocused = innerRecycler.getFocusedChild();
    boolean wasFocusedOnLoaderBefore =
        prevFocused != null && innerRecycler.getChildAdapterPosition(prevFocused) == prevSize;

    // videoId con foco ANTES de mutar, para compararlo con el de después en la telemetría.
    String focusedBefore = focusedVideoIdOf(innerRecycler);
    long appendStartMs = SystemClock.uptimeMillis();

    // Sin el flag: si el foco estaba en la loader cell lo pasamos al último card antes de mutar,
    // para que no se pierda al mover/quitar la loader cell.
    if (wasFocusedOnLoaderBefore && !flagOn) {
      // Focus moves before the insert and loader removal, because removing the focused loader view
      // would leave the row with no focused child.
      focusChildAt(innerRecycler, Math.max(0, prevSize - 1));
    }

    // addItems inserts at the loader's old index, which pushes the loader to the right;
    // setShowLoader then works at the new items.size(), so the loader is always addressed after
    // the insert.
    if (!page.isEmpty()) inner.addItems(page);
    inner.setLoaderEnabled(!endReached);
    // An empty row never shows the loader.
    inner.setShowLoader(!endReached && inner.dataSize() > 0);

    // Tras aplicar: foco al primer card nuevo, o al último si la página vino vacía.
    if (wasFocusedOnLoaderBefore && !flagOn) {
      // Example: with prevSize 10 and a 5-item page, focus goes to index 10, the first new card;
      // with an empty page it goes to the last card. It is posted because the inserted views exist
      // only after the next layout.
      final int target = page.isEmpty() ? Math.max(0, inner.dataSize() - 1) : prevSize;
      innerRecycler.post(() -> focusChildAt(innerRecycler, target));
    }
    // Latencia del ciclo de append y foco antes/después.
    long appendMs = SystemClock.uptimeMillis() - appendStartMs;
    FocusTelemetry.reportYouPlayAppend(
        flagOn,
        focusedBefore,
        focusedVideoIdOf(innerRecycler),
        wasFocusedOnLoaderBefore,
        appendMs);
  }

  /**
   * Returns null when the row has no laid-out view holder, or when that position holds a different
   * view type.
   */
  private CategoryRowVH visibleRowVH(int rowIndex) {
    if (attachedRv == null) return null;
    View root =
        attachedRv.findViewHolderForAdapterPosition(adapterPositionForCategoryRow(rowIndex))
            != null
            ? attachedRv
                .findViewHolderForAdapterPosition(adapterPositionForCategoryRow(rowIndex))
                .itemView
            : null;
    if (root == null) return null;
    RecyclerView.ViewHolder h = attachedRv.findViewHolderForAdapterPosition(
        adapterPositionForCategoryRow(rowIndex));
    return h instanceof CategoryRowVH ? (CategoryRowVH) h : null;
  }

  /**
   * Negative positions are ignored. When the target is off screen it scrolls there first and
   * retries focus after the next layout pass; if the holder still is not there, focus stays
   * unchanged.
   */
  private static void focusChildAt(RecyclerView rv, int position) {
    if (position < 0) return;
    // Fast path: el VH ya existe (row visible). solicitar foco y retornar.
    RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
    if (holder != null && holder.itemView != null) {
      holder.itemView.requestFocus();
      return;
    }
    // Slow path: el VH no está bindeado. Scroll y reintento tras el siguiente layout.
    try {
      rv.scrollToPosition(position);
    } catch (Throwable t) {
      // ignorado
    }
    rv.post(
        () -> {
          RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
          if (h != null && h.itemView != null) h.itemView.requestFocus();
        });
  }

  /**
   * videoId (tag) del card con foco en la fila horizontal. Null si no hay hijo con foco;
   * "__loader__" si la view focaleada no lleva tag de video (loader cell).
   */
  private static String focusedVideoIdOf(RecyclerView rv) {
    View focusedChild = rv != null ? rv.getFocusedChild() : null;
    if (focusedChild == null) return null;
    // Video cells always carry a String tag. A video with a null videoId gets "" and is therefore
    // also reported as "__loader__".
    Object tag = focusedChild.getTag(R.id.tag_youplay_focus_video);
    if (tag instanceof String && !((String) tag).isEmpty()) return (String) tag;
    return "__loader__";
  }

  /**
   * TEST SEAM (package-private): rowIndex de la primera {@link CategoryRow} con items reales, o
   * -1 si no hay ninguna cargada.
   */
  int firstLoadedCategoryRowForTest() {
    for (int i = 0; i < categoryRows.size(); i++) {
      CategoryRow row = categoryRows.get(i);
      if (row != null && row.items != null && !row.items.isEmpty()) return i;
    }
    return -1;
  }

  /**
   * TEST SEAM (package-private): foca una celda del medio de la hilera horizontal de
   * {@code categoryIndex} y devuelve el videoId focaleado, o null si la fila no está bindeada/viva.
   */
  String focusMidVideoForTest(int categoryIndex) {
    CategoryRowVH vh = visibleRowVH(categoryIndex);
    if (vh == null) return null;
    RecyclerView inner = vh.horizontalRv;
    int count = inner.getChildCount();
    // Prefers the third visible child and falls back to the second, then the first. Example: count
    // 5 gives {2, 1, 0}; count 1 gives {0, 1, 0}, and index 1 is skipped as out of range.
    int[] candidates = {Math.min(2, count - 1), 1, 0};
    for (int pos : candidates) {
      if (pos < 0 || pos >= count) continue;
      View child = inner.getChildAt(pos);
      Object tag = child != null ? child.getTag(R.id.tag_youplay_focus_video) : null;
      if (tag instanceof String && !((String) tag).isEmpty() && child.requestFocus()) {
        return focusedVideoIdOf(inner);
      }
    }
    return null;
  }

  /**
   * TEST SEAM (package-private): videoId que tiene el foco AHORA en la hilera de
   * {@code categoryIndex}, usando {@link #focusedVideoIdOf}. Null si la fila no está bindeada.
   */
  String focusedVideoIdForTest(int categoryIndex) {
    CategoryRowVH vh = visibleRowVH(categoryIndex);
    return vh != null ? focusedVideoIdOf(vh.horizontalRv) : null;
  }

  /**
   * TEST SEAM (package-private): localiza la ghost cell (loadmore / loader) en la hilera y
   * devuelve su {@code isFocusable()}. Null si no se ubica.
   */
  Boolean ghostCellFocusableForTest(int categoryIndex) {
    CategoryRowVH vh = visibleRowVH(categoryIndex);
    if (vh == null) return null;
    RecyclerView inner = vh.horizontalRv;
    for (int i = inner.getChildCount() - 1; i >= 0; i--) {
      View child = inner.getChildAt(i);
      // La ghost cell es la que NO lleva el tag de video (loadmore/loader), sea o no la última.
      Object tag = child != null ? child.getTag(R.id.tag_youplay_focus_video) : null;
      // Video cells always get a String tag on bind and the loader cell never does, so the first
      // untagged child is the ghost cell.
      if (child != null && !(tag instanceof String)) return child.isFocusable();
    }
    return null;
  }

  /**
   * TEST SEAM (package-private): racha de appends vacíos consecutivos de {@code categoryIndex}
   * (reset ante un append con items). -1 si no hay row.
   */
  int emptyStreakForTest(int categoryIndex) {
    if (categoryIndex < 0 || categoryIndex >= categoryRows.size()) return -1;
    return categoryRows.get(categoryIndex).consecutiveEmptyAppends;
  }

  /**
   * TEST SEAM (package-private): resetea banderas internas de paginación de la row para que
   * múltiples fixtures puedan relanzar el pipeline de load-more contra la misma row sin tener
   * que reconstruir el adapter. NO toca el modelo de items ni el wiring.
   */
  void resetLoadingStateForTest(int categoryIndex) {
    if (categoryIndex >= 0 && categoryIndex < categoryRows.size()) {
      CategoryRow row = categoryRows.get(categoryIndex);
      row.loadingMore = false;
      row.consecutiveEmptyAppends = 0;
    }
  }

  /**
   * TEST SEAM (package-private): foca el hijo en la posición {@code cardIndex} de la hilera
   * horizontal de {@code categoryIndex} y devuelve su videoId (tag). Null si no hay hijo en esa
   * posición o no tomó el foco.
   */
  String focusCardForTest(int categoryIndex, int cardIndex) {
    CategoryRowVH vh = visibleRowVH(categoryIndex);
    if (vh == null) return null;
    RecyclerView inner = vh.horizontalRv;
    if (cardIndex < 0 || cardIndex >= inner.getChildCount()) return null;
    View child = inner.getChildAt(cardIndex);
    return child != null && child.requestFocus() ? focusedVideoIdOf(inner) : null;
  }

  /**
   * TEST SEAM (package-private): foca el ÚLTIMO card de la hilera (edge derecho) y devuelve el
   * valor de {@code shouldTrapRightAtEdge} para esa fila. Null si no se ubica el último.
   */
  Boolean rightAtLastCardTrapsForTest(int categoryIndex) {
    CategoryRowVH vh = visibleRowVH(categoryIndex);
    if (vh == null || vh.adapter == null) return null;
    RecyclerView inner = vh.horizontalRv;
    int lastIndex = vh.adapter.dataSize() - 1;
    if (lastIndex < 0) return null;
    RecyclerView.ViewHolder holder = inner.findViewHolderForAdapterPosition(lastIndex);
    if (holder == null || holder.itemView == null) return null;
    holder.itemView.requestFocus();
    // Returns true only when focus landed on the last video card, not on the loader cell.
    return shouldTrapRightAtEdge(vh);
  }

  /**
   * TEST SEAM (package-private): evalúa {@code shouldTrapRightAtEdge} con el foco actual, sin
   * moverlo.
   */
  Boolean trapsRightNowForTest(int categoryIndex) {
    CategoryRowVH vh = visibleRowVH(categoryIndex);
    if (vh == null) return null;
    return shouldTrapRightAtEdge(vh);
  }

  /**
   * Marca la fila {@code rowIndex} con estado de error. Con datos, el row muestra el mensaje
   * "No se pudieron cargar" clickeable para reintentar.
   */
  public void setCategoryError(int rowIndex) {
    if (rowIndex < 0 || rowIndex >= categoryRows.size()) return;
    CategoryRow row = categoryRows.get(rowIndex);
    // The error text and its retry click are visible with or without items; with null items the
    // skeleton stays shown next to them.
    row.loading = false;
    row.error = true;
    notifyItemChanged(adapterPositionForCategoryRow(rowIndex));
  }

  /** Setea el row de live con items reales. */
  public void setLiveItems(List<PlaylistItem> items) {
    if (!showLiveRow) return;
    liveRow.items = items;
    liveRow.loading = false;
    liveRow.error = false;
    mergeChannelsFrom(items);
    // TYPE_LIVE is 1, which is the live row's adapter position while showLiveRow is true, and
    // setLiveItems returns early otherwise.
    notifyItemChanged(TYPE_LIVE);
  }

  /** Marca error en el row de live. */
  public void setLiveError() {
    if (!showLiveRow) return;
    liveRow.loading = false;
    liveRow.error = true;
    notifyItemChanged(TYPE_LIVE);
  }

  // ───── lógica de canales ─────

  /**
   * Heurística: ¿la URL luce como una thumbnail de video (frame de {@code ytimg.com/vi/...}) en
   * vez de un avatar de canal?
   */
  private static boolean looksLikeVideoThumbnail(String logoUrl) {
    if (logoUrl == null || logoUrl.isEmpty()) return false;
    String lower = logoUrl.toLowerCase(Locale.ROOT);
    // && binds tighter than ||, so this matches either "i.ytimg.com/vi/" or any URL containing
    // both "ytimg.com" and "/vi/".
    return lower.contains("i.ytimg.com/vi/") || lower.contains("ytimg.com") && lower.contains("/vi/");
  }

  private static boolean shouldReplaceChannelLogo(String existing, String candidate) {
    // No hay logo existente: gana la nueva.
    if (existing == null || existing.isEmpty()) return true;
    // Mismo URL: nada cambia.
    if (existing.equals(candidate)) return false;
    // El existente luce como thumbnail de video → el candidate le gana.
    return looksLikeVideoThumbnail(existing);
  }

  /**
   * Extrae ChannelEntry de los items nuevos (las filas de categoría y live alimentan el row de
   * canales). Un logo nuevo reemplaza al existente sólo si no había uno o si el existente luce
   * como thumbnail de video; el nombre se completa sólo si estaba vacío.
   */
  private void mergeChannelsFrom(List<PlaylistItem> src) {
    boolean changed = false;
    for (PlaylistItem item : src) {
      String chId = item.getChannelId();
      if (chId == null || chId.isEmpty()) continue;
      String candidateLogo = item.getChannelLogoUrl();
      ChannelEntry entry = channelsRow.channels.get(chId);
      if (entry == null) {
        entry = new ChannelEntry();
        entry.channelId = chId;
        entry.channelName =
            item.getDisplayChannelName() != null ? item.getDisplayChannelName() : "";
        entry.thumbnail = candidateLogo;
        channelsRow.channels.put(chId, entry);
        changed = true;
      } else {
        // ¿la candidate gana a la existente?
        if (candidateLogo != null
            && !candidateLogo.isEmpty()
            && shouldReplaceChannelLogo(entry.thumbnail, candidateLogo)) {
          entry.thumbnail = candidateLogo;
          changed = true;
        }
        // El nombre se completa sólo si el existente está vacío.
        String candidateName = item.getDisplayChannelName();
        if (candidateName != null
            && !candidateName.isEmpty()
            && (entry.channelName == null || entry.channelName.isEmpty())) {
          entry.channelName = candidateName;
          changed = true;
        }
      }
      // Counts once per item, so a channel with several videos ranks higher in topChannels. A
      // change that only raises the count does not mark the row changed and does not refresh the
      // rail.
      entry.appearances++;
    }
    if (changed) {
      channelsRow.dirty = true;
      // TYPE_CHANNELS is 0, the channels rail's fixed adapter position.
      notifyItemChanged(TYPE_CHANNELS);
    }
  }

  // ───── RecyclerView contract ─────

  @Override
  public int getItemCount() {
    if (!ready) return 0;
    // The channels row is always present, the live row is optional, and then one row per category.
    return fixedRowCount() + categoryRows.size();
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0) return TYPE_CHANNELS;
    if (isLiveAdapterPosition(position)) return TYPE_LIVE;
    return TYPE_CATEGORY;
  }

  @Override
  public long getItemId(int position) {
    if (position == 0) return 0L;
    if (isLiveAdapterPosition(position)) return 1L;
    CategoryRow row = categoryRows.get(categoryIndexForAdapterPosition(position));
    // 0 and 1 are reserved for the channels and live rows. A category without an id falls back to
    // its position.
    return row.meta.getId() != null ? row.meta.getId().hashCode() : position;
  }

  @NonNull
  @Override
  public RowVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    if (viewType == TYPE_CHANNELS) {
      View root = inflater.inflate(R.layout.item_youplay_home_channels_row, parent, false);
      return new ChannelsRowVH(root);
    }
    View root = inflater.inflate(R.layout.item_youplay_home_category_row, parent, false);
    CategoryRowVH vh = new CategoryRowVH(root);
    // Every category and live row shares one pool, so video cells scrolled out of one row can be
    // reused by another.
    vh.horizontalRv.setRecycledViewPool(sharedVideoPool);
    return vh;
  }

  @Override
  public void onBindViewHolder(@NonNull RowVH holder, int position) {
    if (holder instanceof ChannelsRowVH) {
      bindChannelsRow((ChannelsRowVH) holder);
    } else if (holder instanceof CategoryRowVH) {
      if (isLiveAdapterPosition(position)) {
        bindLiveRow((CategoryRowVH) holder);
      } else {
        bindCategoryRow((CategoryRowVH) holder, categoryIndexForAdapterPosition(position));
      }
    }
  }

  // ───── binders ─────

  private void bindChannelsRow(ChannelsRowVH vh) {
    List<ChannelEntry> top = topChannels();
    vh.title.setText(
        vh.itemView.getContext().getString(R.string.youplay_home_channels_row).toUpperCase(
            Locale.ROOT));
    if (top.isEmpty()) {
      if (vh.skeleton != null) vh.skeleton.setVisibility(View.VISIBLE);
      vh.empty.setVisibility(View.GONE);
      vh.recycler.setVisibility(View.GONE);
      return;
    }
    if (vh.skeleton != null) vh.skeleton.setVisibility(View.GONE);
    vh.empty.setVisibility(View.GONE);
    vh.recycler.setVisibility(View.VISIBLE);
    // Adapter, layout manager and click wiring are created once per view holder; later binds only
    // push new items.
    if (vh.circleAdapter == null) {
      vh.circleAdapter = new YouPlayChannelCircleAdapter(
          channelId -> {
            try {
              // Host exceptions are swallowed so a click cannot crash the rail.
              listener.onChannelClicked(channelId);
            } catch (Throwable t) {
              // silencioso
            }
          },
          listener::onHomeFeedFocusTargetBound);
      vh.recycler.setLayoutManager(
          new LinearLayoutManager(
              vh.itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
      vh.recycler.setAdapter(vh.circleAdapter);
      vh.recycler.setNestedScrollingEnabled(false);
    }
    vh.circleAdapter.setItems(top);
  }

  private List<ChannelEntry> topChannels() {
    List<ChannelEntry> all = new ArrayList<>(channelsRow.channels.values());
    // Sorts by appearances, highest first. Collections.sort is stable, so ties keep the
    // LinkedHashMap's first-seen order.
    Collections.sort(all, (a, b) -> Integer.compare(b.appearances, a.appearances));
    if (all.size() > MAX_CHANNELS_IN_RAIL) {
      // Example: 20 known channels show only the 16 with the most appearances.
      return all.subList(0, MAX_CHANNELS_IN_RAIL);
    }
    return all;
  }

  private void bindLiveRow(CategoryRowVH vh) {
    vh.title.setText(
        vh.itemView.getContext().getString(R.string.youplay_home_live_row).toUpperCase(
            Locale.ROOT));
    bindVideoRow(
        vh,
        liveRow.items,
        liveRow.loading,
        liveRow.error,
        vh.itemView.getContext().getString(R.string.youplay_home_live_row),
        /* loaderEnabled= */ false,
        () -> {
          // The loading flag stops every rebind of a skeleton row from sending another load
          // request.
          if (!liveRow.loading) {
            liveRow.loading = true;
            try {
              listener.onLiveRowNeedsLoad();
            } catch (Throwable t) {
              // ignorable
            }
          }
        },
        () -> {
          liveRow.error = false;
          // loading is set before notifying, so the rebind this causes does not call onNeedsLoad a
          // second time next to this explicit load.
          liveRow.loading = true;
          notifyItemChanged(TYPE_LIVE);
          try {
            listener.onLiveRowNeedsLoad();
          } catch (Throwable t) {
            // ignorable
          }
        });
  }

  private void bindCategoryRow(CategoryRowVH vh, int rowIndex) {
    CategoryRow row = categoryRows.get(rowIndex);
    // The title is upper-cased with the default locale, unlike the fixed rows, which use
    // Locale.ROOT.
    vh.title.setText(row.meta.getName() != null ? row.meta.getName().toUpperCase() : "");
    bindVideoRow(
        vh,
        row.items,
        row.loading,
        row.error,
        row.meta.getName() != null ? row.meta.getName() : "Videos",
        // Loader cell habilitada mientras la categoría pueda seguir paginando.
        /* loaderEnabled= */ !row.reachedEnd,
        () -> {
          if (!row.loading) {
            row.loading = true;
            try {
              listener.onCategoryNeedsLoad(rowIndex, row.meta);
            } catch (Throwable t) {
              // ignorable
            }
          }
        },
        () -> {
          // onRetry
          row.error = false;
          // loading is set before notifying so that, while items are still null, the rebind does
          // not send a second load next to the one below.
          row.loading = true;
          notifyItemChanged(adapterPositionForCategoryRow(rowIndex));
          try {
            listener.onCategoryNeedsLoad(rowIndex, row.meta);
          } catch (Throwable t) {
            // ignorable
          }
        });
  }

  /**
   * Lógica de bind compartida por LiveRow y CategoryRows: skeleton mientras {@code data == null}
   * (y pide la carga si no está en curso); con data muestra los items o el mensaje vacío/error.
   * {@code loaderEnabled} controla si se muestra la loader cell al final.
   */
  private void bindVideoRow(
      CategoryRowVH vh,
      List<PlaylistItem> data,
      boolean loading,
      boolean error,
      String contextTitle,
      boolean loaderEnabled,
      Runnable onNeedsLoad,
      Runnable onRetry) {
    // The listeners below are attached once per view holder and capture vh, not a row index.
    // Because the holder is later rebound to other rows, triggerLoadMore resolves the row from the
    // holder's position each time it fires.
    if (vh.adapter == null) {
      vh.adapter = new VideoCellAdapter(listener);
      vh.recycler.setLayoutManager(
          new LinearLayoutManager(vh.itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
      vh.recycler.setAdapter(vh.adapter);
      vh.recycler.setNestedScrollingEnabled(false);
      // FocusRailFlag (API 28+): un DPAD_RIGHT no manejado con el foco en el último card fuerza la
      // carga de la siguiente página y se consume, así el foco no sale de la fila.
      if (YouPlayFocusRailFlag.isEnabled(vh.itemView.getContext())
          && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        vh.recycler.addOnUnhandledKeyEventListener(
            (v, ev) -> {
              if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
              if (ev.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
              if (!shouldTrapRightAtEdge(vh)) return false;
              forceLoadMoreForRow(vh);
              FocusTelemetry.reportYouPlayBoundaryTrap();
              // Returning true consumes the key, so DPAD_RIGHT on the last card never moves focus
              // out of the row.
              return true;
            });
      }
      vh.adapter.setLoadMoreTrigger(() -> forceLoadMoreForRow(vh));
      vh.recycler.addOnScrollListener(
          new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
              // Intentamos paginar al avanzar hacia la derecha o al llegar al borde derecho.
              if (dx <= 0 && rv.canScrollHorizontally(1)) return;
              maybeLoadMoreForRow(vh);
            }
          });
    }
    vh.adapter.setContextTitle(contextTitle);
    // Must come before setItems, which derives showLoader from loaderEnabled.
    vh.adapter.setLoaderEnabled(loaderEnabled);

    if (data != null) {
      if (vh.skeleton != null) vh.skeleton.setVisibility(View.GONE);
      vh.adapter.setItems(data);
      vh.empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
      vh.recycler.setVisibility(data.isEmpty() ? View.GONE : View.VISIBLE);
      // Setting the text while the empty view is hidden is harmless; it shows only when data is
      // empty.
      vh.empty.setText(
          error
              ? "No se pudieron cargar los videos. Tocá para reintentar."
              : "Sin videos por ahora.");
    } else {
      // Estado skeleton: sin items todavía; se pide la carga si no está en curso.
      vh.adapter.setItems(Collections.emptyList());
      if (vh.skeleton != null) vh.skeleton.setVisibility(View.VISIBLE);
      vh.empty.setVisibility(error ? View.VISIBLE : View.GONE);
      if (error) vh.empty.setText("No se pudieron cargar los videos. Tocá para reintentar.");
      vh.recycler.setVisibility(View.GONE);
      // Binding a skeleton row is what starts its first fetch; with loading true the request is
      // already out, and after an error the next fetch waits for the retry click.
      if (!loading && !error) onNeedsLoad.run();
    }
    if (error) {
      vh.empty.setOnClickListener(v -> onRetry.run());
      vh.empty.setClickable(true);
    } else {
      vh.empty.setOnClickListener(null);
      vh.empty.setClickable(false);
    }
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    attachedRv = recyclerView;
  }

  @Override
  public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    attachedRv = null;
  }

  // ───── Paginación horizontal ─────

  /**
   * Dispara la carga de la siguiente página sólo si el último item visible está a no más de
   * {@link #HORIZONTAL_PREFETCH_THRESHOLD} posiciones del final.
   */
  private void maybeLoadMoreForRow(CategoryRowVH vh) {
    triggerLoadMore(vh, /* bypassVisibleGuard= */ false);
  }

  /** Dispara la carga de la siguiente página sin el guard de posición visible. */
  private void forceLoadMoreForRow(CategoryRowVH vh) {
    triggerLoadMore(vh, /* bypassVisibleGuard= */ true);
  }

  private void triggerLoadMore(CategoryRowVH vh, boolean bypassVisibleGuard) {
    int adapterPos = vh.getBindingAdapterPosition();
    // With the flag on, a holder whose binding position is unknown, for example while adapter
    // updates are pending, falls back to its layout position.
    if (adapterPos == RecyclerView.NO_POSITION
        && YouPlayFocusRailFlag.isEnabled(vh.recycler.getContext())) {
      adapterPos = vh.getLayoutPosition();
    }
    if (adapterPos == RecyclerView.NO_POSITION) return;
    if (getItemViewType(adapterPos) != TYPE_CATEGORY) return;
    int rowIndex = categoryIndexForAdapterPosition(adapterPos);
    if (rowIndex < 0 || rowIndex >= categoryRows.size()) return;
    CategoryRow row = categoryRows.get(rowIndex);
    if (row.items == null) return; // skeleton — nada que paginar todavía
    // At most one page request is in flight per row, none during a first-page load, and none after
    // the host reported the end.
    if (row.loading || row.loadingMore || row.reachedEnd) return;
    boolean flagOnCtx = YouPlayFocusRailFlag.isEnabled(vh.recycler.getContext());
    // The empty-streak stop applies only with the flag on; without it, empty pages keep being
    // requested on every trigger.
    if (flagOnCtx && row.consecutiveEmptyAppends >= EMPTY_APPEND_SOFT_STOP) return;
    // Sin forzar: sólo paginar cuando el último visible está cerca del final.
    if (!bypassVisibleGuard) {
      RecyclerView.LayoutManager lm = vh.recycler.getLayoutManager();
      if (!(lm instanceof LinearLayoutManager)) return;
      int itemCount = lm.getItemCount();
      int last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
      if (last < 0) return;
      // Example with the threshold of 5: 20 items with the last visible at 15 gives 5 and loads;
      // last visible at 14 gives 6 and returns.
      if (itemCount - last > HORIZONTAL_PREFETCH_THRESHOLD) return;
    }
    // Set before calling the host, so a synchronous appendCategoryItems can clear it and a
    // re-entrant trigger during the call returns early.
    row.loadingMore = true;
    FocusTelemetry.reportYouPlayLoadMoreTriggered();
    try {
      listener.onCategoryNeedsMore(rowIndex, row.meta, row.loadedPage + 1);
    } catch (Throwable t) {
      // Reset on failure so the next scroll or focus event can try again.
      row.loadingMore = false;
    }
  }

  /** True si el foco de la fila está en su último card de video. */
  private boolean shouldTrapRightAtEdge(CategoryRowVH vh) {
    if (vh.adapter == null) return false;
    View focusedChild = vh.horizontalRv.getFocusedChild();
    if (focusedChild == null) return false;
    int pos = vh.horizontalRv.getChildAdapterPosition(focusedChild);
    // dataSize() - 1 is the last video, so focus on the loader cell at dataSize() never traps.
    return pos >= 0 && pos == vh.adapter.dataSize() - 1;
  }

  /** Distancia (en items) al final por horizontal que dispara el load-more. */
  private static final int HORIZONTAL_PREFETCH_THRESHOLD = 5;

  /** Tope de appends vacíos consecutivos: con el flag, al llegar se deja de paginar la fila. */
  private static final int EMPTY_APPEND_SOFT_STOP = 2;

  /** TEST SEAM (package-private): sin efecto. */
  void triggerAppendForTest(int rowIndex, List<PlaylistItem> page) {}

  /** TEST SEAM (package-private): sin efecto. */
  void seedCategoryRowForTest(List<PlaylistItem> page) {}

  /** TEST SEAM (package-private): sin efecto. */
  void appendForTest(int rowIndex, List<PlaylistItem> page, boolean endReached) {}

  /** TEST SEAM (package-private): sin efecto. */
  void triggerLoadMoreForTest(int rowIndex) {}

  // ───── ViewHolders ─────

  abstract static class RowVH extends RecyclerView.ViewHolder {

    RowVH(@NonNull View itemView) {
      super(itemView);
    }
  }

  @Retention(RetentionPolicy.SOURCE)
  private @interface RowType {}

  static final class ChannelsRowVH extends RowVH {

    final TextView title;

    final TextView empty;

    final RecyclerView recycler;

    final View skeleton;

    YouPlayChannelCircleAdapter circleAdapter;

    ChannelsRowVH(@NonNull View itemView) {
      super(itemView);
      title = itemView.findViewById(R.id.youplay_row_title);
      empty = itemView.findViewById(R.id.youplay_row_empty);
      recycler = itemView.findViewById(R.id.youplay_row_recycler);
      skeleton = itemView.findViewById(R.id.youplay_row_skeleton);
    }
  }

  static final class CategoryRowVH extends RowVH {

    final TextView title;

    final TextView empty;

    final RecyclerView horizontalRv;

    final RecyclerView recycler;

    final View skeleton;

    VideoCellAdapter adapter;

    CategoryRowVH(@NonNull View itemView) {
      super(itemView);
      title = itemView.findViewById(R.id.youplay_row_title);
      empty = itemView.findViewById(R.id.youplay_row_empty);
      horizontalRv = itemView.findViewById(R.id.youplay_row_recycler);
      // Both fields point to the same RecyclerView.
      recycler = horizontalRv;
      skeleton = itemView.findViewById(R.id.youplay_row_skeleton);
    }
  }

  // ───── RecyclerView interno horizontal + adapter anidado ─────

  static final class VideoCellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VT_VIDEO = 0;

    private static final int VT_LOADMORE = 1;

    /**
     * Video ids are int hash codes widened to long, so Long.MIN_VALUE, being outside the int
     * range, can never collide with one.
     */
    private static final long LOADMORE_ID = Long.MIN_VALUE;
    private final List<PlaylistItem> items;

    private final Listener listener;

    private final RequestOptions glideOpts;

    private String contextTitle = "";

    private boolean loaderEnabled = false;

    private boolean showLoader = false;

    /**
     * Callback de paginación: se invoca cuando el foco aterriza en la loader cell o, con el flag
     * {@link YouPlayFocusRailFlag}, en una celda cercana al final. El host (rail) decide si
     * corresponde cargar.
     */
    private Runnable loadMoreTrigger;

    VideoCellAdapter(Listener listener) {
      this.items = new ArrayList<>();
      this.listener = listener;
      this.glideOpts =
          new RequestOptions()
              .placeholder(R.drawable.bg_playlist_thumbnail)
              .error(R.drawable.bg_playlist_thumbnail)
              .diskCacheStrategy(DiskCacheStrategy.ALL)
              .centerCrop();
      setHasStableIds(true);
    }

    void setContextTitle(String t) {
      this.contextTitle = t;
    }

    /**
     * Configura el trigger de paginación. Cada llamada al runnable debe ser idempotente: el flow
     * puede disparar varios focus events seguidos.
     */
    void setLoadMoreTrigger(Runnable r) {
      this.loadMoreTrigger = r;
    }

    void setLoaderEnabled(boolean enabled) {
      this.loaderEnabled = enabled;
    }

    int dataSize() {
      return items.size();
    }

    void setItems(List<PlaylistItem> data) {
      items.clear();
      // The adapter keeps its own copy; model appends reach it only through addItems.
      items.addAll(data);
      // Sin items no hay loader: este path es para nueva data wholesale.
      showLoader = loaderEnabled && !items.isEmpty();
      notifyDataSetChanged();
    }

    /**
     * Append de una página nueva al final. Programa granular insertion sin redraw total del RV
     * para que el foco se mantenga en su posición. Llamado por
     * YouPlayHomeAdapter.appendCategoryItems cuando el host procesa la siguiente página horizontal.
     */
    void addItems(List<PlaylistItem> page) {
      // An empty page sends no notification.
      if (page.isEmpty()) return;
      int oldInserted = items.size();
      items.addAll(page);
      notifyItemRangeInserted(oldInserted, page.size());
    }

    /**
     * Muestra/oculta la loader cell como insert/remove del item final, sin rebindear el resto.
     */
    void setShowLoader(boolean show) {
      if (showLoader == show) return;
      showLoader = show;
      // The loader always occupies index items.size(), right after the last video.
      int lastPos = items.size();
      if (show) {
        notifyItemInserted(lastPos);
      } else {
        notifyItemRemoved(lastPos);
      }
    }

    @Override
    public int getItemCount() {
      return items.size() + (showLoader ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
      // Only the index right after the last video is the loader, and only while it is shown.
      return showLoader && position == items.size() ? VT_LOADMORE : VT_VIDEO;
    }

    @Override
    public long getItemId(int position) {
      if (showLoader && position == items.size()) return LOADMORE_ID;
      String vid = items.get(position).getVideoId();
      return vid != null ? vid.hashCode() : position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      if (viewType == VT_LOADMORE) {
        View root =
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_youplay_home_loadmore, parent, false);
        return new LoadMoreVH(root);
      }
      View v =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_youplay_home_video, parent, false);
      return new VideoCellVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      if (holder instanceof LoadMoreVH) {
        bindLoader((LoadMoreVH) holder);
        return;
      }
      if (!(holder instanceof VideoCellVH)) return;
      VideoCellVH h = (VideoCellVH) holder;
      PlaylistItem it = items.get(position);
      Context c = h.itemView.getContext();

      h.title.setText(it.getTitle() != null ? it.getTitle() : "");
      h.channel.setText(
          it.getDisplayChannelName() != null ? it.getDisplayChannelName() : "");

      // Métricas: "vistas · hace X".
      StringBuilder meta = new StringBuilder();
      Long viewCount = it.getViewCount();
      if (viewCount != null && viewCount > 0) {
        meta.append(formatViews(viewCount)).append(" vistas");
      }
      // El texto "hace X" lo calcula el modelo; acá sólo se concatena.
      YouPlayPublishDate.appendAgo(meta, it.formatPublishedAgo());
      if (h.metrics != null) {
        if (meta.length() > 0) {
          h.metrics.setText(meta.toString());
          h.metrics.setVisibility(View.VISIBLE);
        } else {
          h.metrics.setVisibility(View.GONE);
        }
      }

      // Badge: EN VIVO para streams en vivo, si no la duración del video (oculto si es 0).
      // Live tiene prioridad sobre duration.
      if (it.isLive()) {
        h.badge.setText("EN VIVO");
        h.badge.setBackgroundResource(R.drawable.bg_youplay_badge_live);
        h.badge.setVisibility(View.VISIBLE);
      } else if (it.getDurationSec() > 0) {
        h.badge.setText(it.formatDuration());
        h.badge.setBackgroundResource(R.drawable.bg_youplay_badge_duration);
        h.badge.setVisibility(View.VISIBLE);
      } else {
        h.badge.setVisibility(View.GONE);
      }

      // Tag con el videoId de la celda, leído por focusedVideoIdOf. Se resetea en cada bind
      // porque el mismo ViewHolder se reusa para otro video al reciclar.
      String videoIdForTag = it.getVideoId();
      h.itemView.setTag(
          R.id.tag_youplay_focus_video, videoIdForTag != null ? videoIdForTag : "");

      YouPlayThumbnailUrls.loadCenterCrop(
          c, h.thumbnail, it.getDisplayThumbnail(), R.drawable.bg_playlist_thumbnail);

      h.itemView.setOnClickListener(
          v -> {
            int pos = h.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            if (listener != null) {
              listener.onVideoClicked(
                  items.get(pos), new ArrayList<>(items), contextTitle != null ? contextTitle : "");
            }
          });
      h.itemView.setOnLongClickListener(
          v -> {
            int pos = h.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return false;
            if (listener != null) listener.onVideoLongClicked(items.get(pos));
            return true;
          });
      // Sin el flag, DPAD_RIGHT en la última posición se consume para que el foco no salga de la
      // fila. Con el flag el evento pasa y el borde lo maneja la fila.
      boolean flagOnInner = YouPlayFocusRailFlag.isEnabled(h.itemView.getContext());
      h.itemView.setOnKeyListener(
          (v, kc, ev) -> {
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (kc != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            int pos = h.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return false;
            if (flagOnInner) return false;
            // Without the flag, getItemCount() includes the loader when it is shown, so the last
            // video passes DPAD_RIGHT on to the loader, and only the true last cell consumes it.
            return pos >= getItemCount() - 1;
          });

      // Con el flag: al enfocar una celda dentro de los últimos items se pide la siguiente página.
      if (flagOnInner) {
        h.itemView.setOnFocusChangeListener(
            (v, hasFocus) -> {
              if (!hasFocus) return;
              int pos = h.getBindingAdapterPosition();
              if (pos == RecyclerView.NO_POSITION) {
                pos = h.getLayoutPosition();
              }
              if (pos == RecyclerView.NO_POSITION) return;
              // Example: with 20 items, focusing any card from index 15 on asks for the next page;
              // triggerLoadMore drops repeats while a request is in flight.
              if (pos >= items.size() - HORIZONTAL_PREFETCH_THRESHOLD) {
                if (loadMoreTrigger != null) {
                  try {
                    loadMoreTrigger.run();
                  } catch (Throwable t) {
                    // ignorado
                  }
                }
              }
            });
      }
      if (listener != null) listener.onHomeFeedFocusTargetBound(h.itemView);
    }

    private void bindLoader(LoadMoreVH h) {
      h.itemView.setOnFocusChangeListener(
          (v, hasFocus) -> {
            if (!hasFocus) return;
            // Loader cell con foco: pedimos la siguiente página via el host.
            if (loadMoreTrigger != null) {
              try {
                // This is the only paginating focus path without the flag, since the loader cell
                // is focusable only then.
                loadMoreTrigger.run();
              } catch (Throwable t) {
                // ignore — malformed listener no debe tumbar el flujo del foco.
              }
            }
          });
      // Bloquear DPAD_RIGHT en la loader cell (última celda) para que el foco no salga de la fila.
      h.itemView.setOnKeyListener(
          (v, kc, ev) -> {
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
            // The loader is always the last cell, so this consumes every DPAD_RIGHT on it.
            return kc == KeyEvent.KEYCODE_DPAD_RIGHT;
          });
      // A recycled view could otherwise keep a click listener from another bind.
      h.itemView.setOnClickListener(null);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
      super.onViewRecycled(holder);
      if (holder instanceof VideoCellVH) {
        // Liberamos la request de Glide de la thumbnail al reciclar la celda.
        try {
          // The pool is shared across rows, so a recycled view must not keep a pending thumbnail
          // load that could later land on the video that reuses it.
          Glide.with(holder.itemView.getContext()).clear(((VideoCellVH) holder).thumbnail);
        } catch (Throwable t) {
          // ignorado
        }
      }
    }

    private static String formatViews(long n) {
      // One decimal, with a dot from Locale.US. Example: 1_234_567 gives "1.2M", 1_500 gives
      // "1.5K", and 999 stays "999".
      if (n >= 1_000_000) return String.format(Locale.US, "%.1fM", n / 1_000_000.0);
      if (n >= 1_000) return String.format(Locale.US, "%.1fK", n / 1_000.0);
      return String.valueOf(n);
    }
  }

  static final class VideoCellVH extends RecyclerView.ViewHolder {

    final ImageView thumbnail;

    final TextView title;

    final TextView channel;

    final TextView metrics;

    final TextView badge;

    VideoCellVH(@NonNull View itemView) {
      super(itemView);
      thumbnail = itemView.findViewById(R.id.youplay_home_thumbnail);
      title = itemView.findViewById(R.id.youplay_home_title);
      channel = itemView.findViewById(R.id.youplay_home_channel);
      metrics = itemView.findViewById(R.id.youplay_home_metrics);
      badge = itemView.findViewById(R.id.youplay_home_badge);
    }
  }

  /** Loader cell al final del rail. */
  static final class LoadMoreVH extends RecyclerView.ViewHolder {

    LoadMoreVH(@NonNull View itemView) {
      super(itemView);
      // Focusable sólo con el flag apagado.
      itemView.setFocusable(!YouPlayFocusRailFlag.isEnabled(itemView.getContext()));
    }
  }
}
