package com.velnorex.tv;

/**
 * Clicks sobre un canal de la grilla. ChannelAdapter solo conoce el canal; CategoryAdapter envuelve
 * al listener de la pantalla y le agrega la categoría de la fila.
 */
public interface OnChannelClickListener {

    void onChannelClick(Canal canal);

    void onChannelLongClick(Canal canal);

    /** Sin categoría conocida, cae en la forma de un argumento. */
    default void onChannelClick(Canal canal, Categoria categoria) {
        onChannelClick(canal);
    }

    default void onChannelLongClick(Canal canal, Categoria categoria) {
        onChannelLongClick(canal);
    }
}
