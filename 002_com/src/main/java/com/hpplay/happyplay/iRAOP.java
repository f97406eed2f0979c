/*
 * Declares session setup and teardown, setters taking raw byte arrays, a progress update and a
 * show call.
 */
package com.hpplay.happyplay;

public interface iRAOP {
    void DestroySession();
    void InitSession();
    void SetDmap(byte[] dmapData);
    void SetImage(byte[] imageData);
    void SetProgress(long start, long current, long end, int state);
    void Show();
}
