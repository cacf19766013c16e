/*
 * Shows articles as full-width web pages stacked in a frame, under a translucent GL surface that
 * draws the page-turn animation. Three WebPageViewer slots form a ring indexed by page number
 * modulo 3, holding the current page and its neighbours; moveTo rebuilds all three around a given
 * page. onFling captures bitmaps of the two pages involved and feeds them and an angle to
 * FlipRenderer, and toggleWebPage then advances currentPageIndex, reloads the slot that falls out
 * of range and shows the new page. init must run before moveTo, since each new viewer receives the
 * page listener.
 */
package com.veldalin.flip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.priredor.b2b.abb.BaseWindowActivity;
import com.priredor.b2b.abb.beans.Article;
import com.priredor.b2b.abb.components.WebPageViewer;
import com.priredor.b2b.abb.interfaces.OnPageViewer;
import com.priredor.b2b.abb.utils.ViewControl;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class ViewFlipper extends FrameLayout {
    /**
     * WAIT allows a new capture, RENDERING is set while bitmaps are captured and handed over,
     * COMPLETED once toggleWebPage has run; onFlipFinished returns to WAIT.
     */
    public static final int STATUS_WAIT = 0;
    public static final int STATUS_RENDERING = 1;
    public static final int STATUS_COMPLETED = 2;

    private Context context;
    private ViewControl viewControl;
    private OnPageViewer onPageViewer;
    private GLSurfaceView surfaceView;
    private FlipRenderer renderer;
    private File volumeDir;
    private ArrayList<Article> articles;
    private LinkedList<View> flipViews = new LinkedList<View>();
    /**
     * Page p lives in slot p % 3, so pages 3, 4 and 5 sit in slots 0, 1 and 2.
     */
    private WebPageViewer[] webViewers = new WebPageViewer[3];
    /**
     * Stays -1 until moveTo places the first page.
     */
    private int currentPageIndex = -1;
    /**
     * Slot of the visible page, kept equal to currentPageIndex % 3 by moveTo and toggleWebPage.
     */
    private int currentFlipIndex = 1;
    /**
     * Read by toggleWebPage to decide whether the page index moves down or up.
     */
    private int direction;
    protected int lastFlipIndex;
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;

    private int renderStatus = STATUS_WAIT;

    public ViewFlipper(Context context, File volumeDir, ArrayList<Article> articles) {
        super(context);
        this.context = context;
        this.volumeDir = volumeDir;
        this.articles = articles;
        setAlwaysDrawnWithCacheEnabled(false);
        setupSurfaceView();
    }

    public void init(OnPageViewer onPageViewer) {
        this.onPageViewer = onPageViewer;
        viewControl = new ViewControl();
    }

    private void setWebView(int index) {
        // Each call makes a fresh hidden viewer sized to the screen width and full height and adds
        // it as a child; the listener set here is null unless init has already run.
        WebPageViewer webviewer = new WebPageViewer(context);
        webviewer.setVerticalScrollBarEnabled(false);
        webviewer.setLayoutParams(new FrameLayout.LayoutParams(
                BaseWindowActivity.screenWidth, LayoutParams.MATCH_PARENT));
        webviewer.getSettings().setDefaultFontSize(BaseWindowActivity.fontSize);
        webviewer.setOnPageViewer(onPageViewer);
        webviewer.setVisibility(View.INVISIBLE);
        webviewer.getSettings().setJavaScriptEnabled(true);
        addView(webviewer);
        webViewers[index] = webviewer;
    }

    private void setupSurfaceView() {
        surfaceView = new GLSurfaceView(getContext());
        renderer = new FlipRenderer(this);
        // RGBA at 8 bits each with an 8-bit depth buffer and no stencil; with setZOrderOnTop and
        // the TRANSLUCENT format the flip is drawn over the web views, which show through
        // transparent areas.
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 8, 0);
        surfaceView.setZOrderOnTop(true);
        surfaceView.setRenderer(renderer);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        addView(surfaceView);
    }

    private void clearSurfaceView() {
        // Switches to on-demand rendering so frames stop being redrawn once a flip ends; onFling
        // switches back to continuous.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public GLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public FlipRenderer getRenderer() {
        return renderer;
    }

    public int getRenderStatus() {
        return renderStatus;
    }

    public void onFlipFinished() {
        // Posted so the render mode and status change on the UI thread.
        this.post(new Runnable() {
            @Override
            public void run() {
                clearSurfaceView();
                renderStatus = STATUS_WAIT;
            }
        });
    }

    public void setWillTextureDestroy() {
        renderer.setWillTextureDestroy();
    }

    public void moveTo(int index) {
        // Every slot is replaced, not reused: the old viewer is cleared and a new one created
        // before loading.
        for (int i = 0; i < 3; i++) {
            if (webViewers[i] != null) {
                webViewers[i].clear();
            }
            webViewers[i] = null;
            setWebView(i);
        }

        System.gc();

        // Example: index 4 gives current slot 1, previous slot 0 and next slot 2. For index 0,
        // last would be (0 - 1) % 3 = -1 in Java, which the index > 0 guard keeps from being used.
        currentFlipIndex = index % 3;
        webViewers[currentFlipIndex].setVisibility(View.VISIBLE);
        int last = (index - 1) % 3;
        int next = (index + 1) % 3;
        webViewers[currentFlipIndex].loadUrl("file://"
                + new File(volumeDir, articles.get(index).getHtml())
                .getAbsolutePath());

        this.bringChildToFront(webViewers[currentFlipIndex]);
        if (index > 0) {
            webViewers[last].loadUrl("file://"
                    + new File(volumeDir, articles.get(index - 1).getHtml())
                    .getAbsolutePath());
            webViewers[last].setVisibility(View.INVISIBLE);
        }

        // The last article has no next page, so its slot keeps a blank hidden viewer.
        if (index < (articles.size() - 1)) {
            webViewers[next].loadUrl("file://"
                    + new File(volumeDir, articles.get(index + 1).getHtml())
                    .getAbsolutePath());
            webViewers[next].setVisibility(View.INVISIBLE);
        }

        currentPageIndex = index;
        onPageViewer.onFlipCompleted();
    }

    public void addFlipView(View fv) {
        flipViews.add(fv);
    }

    /**
     * Only the first call of a gesture captures bitmaps; later calls only update the angle. A
     * negative diffX turns back, anything else turns forward. Calls are ignored while the renderer
     * animates or while captured textures have not reached it yet.
     */
    public void onFling(float diffX) {
        if (renderer.getAnimating() || (renderStatus == STATUS_RENDERING && !renderer.isInit())) {
            return;
        }

        if (renderer != null && !renderer.isInit()
                && renderStatus == STATUS_WAIT) {

            if (diffX < 0) {
                // No backward flip from the first page; status stays WAIT so a later drag can
                // retry.
                if (currentPageIndex == 0) {
                    return;
                }
                renderStatus = STATUS_RENDERING;
                // flip towards the previous page
                direction = 1;

                // Previous page on the left, current on the right; on page 4 the left bitmap comes
                // from slot 0 and the right from slot 1.
                int last = (currentPageIndex - 1) % 3;
                leftBitmap = webViewers[last].getBitmap();
                rightBitmap = webViewers[currentFlipIndex].getBitmap();
            } else {
                if (currentPageIndex == articles.size() - 1) {
                    return;
                }
                renderStatus = STATUS_RENDERING;
                // flip towards the next page
                direction = 2;

                // Current page on the left, next on the right; on page 4 these are slots 1 and 2.
                leftBitmap = webViewers[currentFlipIndex].getBitmap();
                int next = (currentPageIndex + 1) % 3;
                rightBitmap = webViewers[next].getBitmap();
            }

            // If either viewer gave no bitmap, status returns to WAIT and this call sets no angle,
            // so the next call tries the capture again.
            if (leftBitmap != null && rightBitmap != null) {
                renderer.setDirection(direction);
                renderer.updateTexture(leftBitmap, rightBitmap);
                surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

                leftBitmap = null;
                rightBitmap = null;
                System.gc();
            } else {
                renderStatus = STATUS_WAIT;
                return;
            }
        }

        // Drag distance as a fraction of screen width maps to 0 to 180 degrees: with screenWidth
        // 800, diffX -200 gives 45.
        final float startAngle = (Math.abs(diffX) / BaseWindowActivity.screenWidth) * 180.0f;

        renderer.setAngle(startAngle);

    }

    public void toggleWebPage() {
        this.post(new Runnable() {

            @Override
            public void run() {
                // COMPLETED is neither WAIT nor RENDERING, so until onFlipFinished resets it,
                // onFling skips capture and only updates the angle.
                renderStatus = STATUS_COMPLETED;

                int nextPageIndex = 0;
                if (direction == 1) {
                    currentPageIndex--;
                    nextPageIndex = currentPageIndex - 1;
                } else {
                    currentPageIndex++;
                    nextPageIndex = currentPageIndex + 1;
                }
                onPageViewer.onFlipCompleted();

                System.gc();

                // Example, forward from page 4: the index becomes 5 and page 6 is loaded into slot
                // 0, which held page 3, while the visible slot moves from 1 to 2. Past either end
                // no slot is reloaded.
                if (nextPageIndex > -1 && nextPageIndex < articles.size()) {
                    int next = nextPageIndex % 3;
                    webViewers[next].clear();
                    webViewers[next] = null;
                    setWebView(next);
                    webViewers[next].loadUrl("file://"
                            + new File(volumeDir,
                            articles.get(nextPageIndex).getHtml())
                            .getAbsolutePath());
                }

                // The old page is hidden before the new slot is scrolled to the top, raised and
                // shown.
                webViewers[currentFlipIndex].setVisibility(View.INVISIBLE);
                currentFlipIndex = currentPageIndex % 3;
                webViewers[currentFlipIndex].scrollTo(0, 0);
                ViewFlipper.this.bringChildToFront(webViewers[currentFlipIndex]);
                webViewers[currentFlipIndex].setVisibility(View.VISIBLE);

                ViewFlipper.this.invalidate();

            }
        });

    }

    public void onFlingFinished() {
        // While the renderer animates, onFling ignores every call.
        renderer.setAnimating(true);
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void updateFontSize() {
        // Empty slots are skipped; viewers created later pick up the size in setWebView.
        for (int i = 0; i < webViewers.length; i++) {
            if (webViewers[i] != null) {
                webViewers[i].getSettings().setDefaultFontSize(
                        BaseWindowActivity.fontSize);
            }
        }
    }

    /**
     * 리소스 클리어
     */
    public void clear() {
        // Every slot must be filled, as moveTo leaves them; an empty slot would throw
        // NullPointerException here.
        for (int i = 0; i < webViewers.length; i++) {
            webViewers[i].clear();
            webViewers[i] = null;
        }
        viewControl.recursiveRecycle(this);
    }
}
