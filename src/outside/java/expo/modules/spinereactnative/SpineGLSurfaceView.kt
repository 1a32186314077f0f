/*
 * Displays one Spine skeleton animation in a transparent OpenGL ES 2.0 surface inside an Expo
 * view, drawn with libGDX without a full libGDX application. The view collects props on the UI
 * thread. Once every required prop is present, loadFromAssets looks for the atlas and skeleton in
 * filesDir, then in two asset folders (or the asset root), and queues the load onto the GL thread
 * with queueEvent. The private renderer holds any load that arrives before onSurfaceCreated has
 * built its GL objects, and reloads the last skeleton whenever a new surface brings a new context.
 * Each frame advances the animation by clamped real elapsed time and draws the skeleton, already
 * fitted and centred to the surface size. When a non-looping animation completes, the renderer's
 * callback fires; by default it dispatches onAnimationsFinish with the animation name.
 */
package expo.modules.spinereactnative

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetManager
import android.graphics.PixelFormat
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Debug
import android.util.Log
import com.badlogic.gdx.Application
import com.badlogic.gdx.ApplicationLogger
import com.badlogic.gdx.Files
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.LifecycleListener
import com.badlogic.gdx.backends.android.AndroidGL20
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.FloatArray
import com.esotericsoftware.spine.AnimationState
import com.esotericsoftware.spine.AnimationStateData
import com.esotericsoftware.spine.Event
import com.esotericsoftware.spine.Skeleton
import com.esotericsoftware.spine.SkeletonData
import com.esotericsoftware.spine.SkeletonJson
import com.esotericsoftware.spine.SkeletonRenderer
import com.esotericsoftware.spine.SkeletonRendererDebug
import com.esotericsoftware.spine.Skin
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.io.InputStream
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.opengles.GL10

/**
 * Props and play/pause are handled on the UI thread. Loading, animation changes and skin changes
 * are passed to the renderer's GL thread through queueEvent, so they never run during onDrawFrame.
 */
@SuppressLint("ViewConstructor")
class SpineGLSurfaceView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    
    private val TAG = "SpineGLSurfaceView"
    
    private val glSurfaceView: GLSurfaceView
    /**
     * Built in init and kept for the view's whole life; every GL call it makes runs on the
     * GLSurfaceView's own thread.
     */
    private val renderer: SpineRenderer
    
    // Event dispatcher for animation complete events
    val onAnimationsFinish by EventDispatcher()
    
    // Callback for when animation completes
    private var onAnimationCompleteListener: ((String) -> Unit)? = null
    
    /**
     * Only setAssetsPath sets this here. loadFromAssets does nothing until it is true.
     */
    var assetsPathHasBeenSet = false
    private var atlasFileName: String? = null
    /**
     * Nothing in this class sets it, yet loadFromAssets refuses to load until it is true, so
     * padding must be supplied and flagged before the first load.
     */
    var paddingHasBeenSet = false
    /**
     * These four values reach the renderer only when loadFromAssets runs. They enlarge the box the
     * skeleton is fitted into, which shrinks the scale (see setupViewport).
     */
    var paddingTop = 0f
    var paddingRight = 0f
    var paddingBottom = 0f
    var paddingLeft = 0f
    /**
     * Defaults to looping when the host never sets it.
     */
    private var loop: Boolean = true
    private var skeletonFileName: String? = null
    private var animationName: String? = null
    /**
     * Prefix placed directly before the file names with no separator added, so it needs a trailing
     * slash: "hero/" plus "hero.atlas" gives "hero/hero.atlas".
     */
    private var assetsPath: String? = null
    
    /**
     * The client version and config chooser are set before setRenderer because GLSurfaceView
     * rejects both once a renderer is set.
     */
    init {
        Log.d(TAG, "Initializing SpineGLSurfaceView")
        
        // Set transparent background for the container view
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        
        glSurfaceView = GLSurfaceView(context)
        glSurfaceView.setEGLContextClientVersion(2)
        
        // Set EGL config to support alpha channel
        glSurfaceView.setEGLConfigChooser(object : GLSurfaceView.EGLConfigChooser {
            // Asks for 8 bits in each RGBA channel, a 16-bit depth buffer and ES 2.0 support. The
            // alpha bits are what let uncovered pixels stay see-through.
            override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig? {
                val attributes = intArrayOf(
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
                )
                // Room for a single config, so the first match EGL returns is used.
                val configs = arrayOfNulls<EGLConfig>(1)
                val numConfigs = IntArray(1)
                egl.eglChooseConfig(display, attributes, configs, 1, numConfigs)
                return if (numConfigs[0] > 0) configs[0] else null
            }
        })
        // The surface format must carry alpha too, or the cleared transparent pixels would show as
        // opaque black.
        glSurfaceView.holder.setFormat(PixelFormat.TRANSLUCENT)
        // Puts the surface above the window, so transparent pixels show what lies beneath and the
        // skeleton draws over the other views.
        glSurfaceView.setZOrderOnTop(true)
        
        // Its default completion callback forwards to sendAnimationFinishEvent.
        // setOnAnimationCompleteListener can replace that callback.
        renderer = SpineRenderer(context)
        
        // Set up animation completion callback
        renderer.onAnimationComplete = { animationName ->
            Log.d(TAG, "Renderer callback invoked for animation: $animationName")
            sendAnimationFinishEvent(animationName)
        }
        
        // Starts the GL thread, which will call onSurfaceCreated, onSurfaceChanged and then
        // onDrawFrame.
        glSurfaceView.setRenderer(renderer)
        // Frames are requested without pause. Stopping them depends on isPaused (frames still
        // arrive but are skipped) or on glSurfaceView.onPause (no frames at all).
        glSurfaceView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        addView(glSurfaceView)
    }
    
    /**
     * Replaces the renderer callback that init installed. From then on, completions reach only
     * this listener and no longer go through sendAnimationFinishEvent.
     */
    fun setOnAnimationCompleteListener(listener: (String) -> Unit) {
        Log.d(TAG, "setOnAnimationCompleteListener called")
        onAnimationCompleteListener = listener
        renderer.onAnimationComplete = listener
    }
    
    /**
     * Called from the renderer's completion callback, and so on the GL thread, not the UI thread.
     */
    fun sendAnimationFinishEvent(animationName: String) {
        Log.d(TAG, "sendAnimationFinishEvent: Sending event for animation: $animationName")
        // Send the actual animation name in the payload
        onAnimationsFinish(
            mapOf("animationName" to animationName)
        )
    }
    
    /**
     * Like the setters below, this only stores a value. Nothing loads until loadFromAssets runs,
     * and later changes take effect only at its next call.
     */
    fun setAtlasFileName(atlasFileName: String) {
        this.atlasFileName = atlasFileName
    }
    
    fun setLoop(loop: Boolean) {
        this.loop = loop
    }
    
    fun setSkeletonFileName(skeletonFileName: String) {
        this.skeletonFileName = skeletonFileName
    }
    
    fun setAnimationName(animationName: String) {
        this.animationName = animationName
    }
    
    /**
     * Setting the path also raises the flag that loadFromAssets checks.
     */
    fun setAssetsPath(assetsPath: String) {
        this.assetsPath = assetsPath
        assetsPathHasBeenSet = true
    }
    
    /**
     * Queued so the change happens between frames instead of while onDrawFrame is updating the
     * same AnimationState.
     */
    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean) {
        glSurfaceView.queueEvent {
            renderer.setAnimation(trackIndex, animationName, loop)
        }
    }
    
    /**
     * Queued onto the GL thread for the same reason as setAnimation. It does nothing if no
     * skeleton is loaded when the event runs.
     */
    fun toggleSkin(skinName: String) {
        glSurfaceView.queueEvent {
            renderer.toggleSkin(skinName)
        }
    }
    
    /**
     * The frame-time reset makes the first frame after the pause advance by 1/60 s. Without it,
     * the whole paused gap would be clamped to a 0.1 s jump.
     */
    fun play() {
        renderer.isPaused = false
        renderer.resetLastFrameTime()
        glSurfaceView.onResume()
    }
    
    /**
     * onPause stops the GL thread, and GLSurfaceView may release the EGL context. The renderer
     * then rebuilds in onSurfaceCreated and reloads lastLoad when play resumes it.
     */
    fun pause() {
        renderer.isPaused = true
        glSurfaceView.onPause()
    }
    
    /**
     * Each complete call queues a fresh load that replaces the current skeleton. Calls made before
     * every prop is set return silently, so it is safe to call after each prop change.
     */
    fun loadFromAssets() {
        // Only load if all required properties are set
        if (!paddingHasBeenSet || !assetsPathHasBeenSet || atlasFileName == null || skeletonFileName == null || animationName == null) {
            return
        }
        
        // Copied before the load is queued, so the queued load's viewport fit uses these values.
        renderer.setPadding(paddingTop, paddingRight, paddingBottom, paddingLeft)
        
        if (assetsPath != null) {
            // Example: filesDir "/data/user/0/app/files", assetsPath "spine/hero/" and atlas
            // "hero.atlas" give "/data/user/0/app/files/spine/hero/hero.atlas".
            val filesDir = context.filesDir.absolutePath
            val basePath = if (filesDir.endsWith("/")) filesDir else "$filesDir/"
            val fileAtlasPath = basePath + assetsPath + atlasFileName
            val fileSkeletonPath = basePath + assetsPath + skeletonFileName
            
            // Check if files exist in filesDir
            val fileAtlas = File(fileAtlasPath)
            val fileSkeleton = File(fileSkeletonPath)
            
            // Both files must exist on disk. If either is missing, the search moves to the APK
            // assets.
            if (fileAtlas.exists() && fileSkeleton.exists()) {
                // Pass the full absolute path directly
                Log.d(TAG, "Loading from filesDir: $fileAtlasPath")
                // The lambda reads animationName and loop when it runs on the GL thread, so it
                // uses the values current at that moment.
                glSurfaceView.queueEvent {
                    renderer.loadSkeletonFromFile(fileAtlasPath, fileSkeletonPath, animationName!!, loop)
                }
            } else {
                // Try loading from assets
                Log.d(TAG, "Files not found in filesDir, loading from assets")
                // Asset paths are relative to the APK assets root and never start with a slash.
                val assetAtlasPathSpine = "local_assets/spine/${assetsPath}$atlasFileName"
                val assetSkeletonPathSpine = "local_assets/spine/${assetsPath}$skeletonFileName"
                
                // Check if files exist in spine folder
                val assetsExistSpine = try {
                    // Only the atlas is probed. If the skeleton file is missing here, the failure
                    // surfaces inside loadSkeletonInternal's catch.
                    context.assets.open(assetAtlasPathSpine).close()
                    true
                } catch (e: Exception) {
                    false
                }
                
                if (assetsExistSpine) {
                    Log.d(TAG, "Loading from local_assets/spine/: $assetAtlasPathSpine")
                    glSurfaceView.queueEvent {
                        renderer.loadSkeleton(assetAtlasPathSpine, assetSkeletonPathSpine, animationName!!, loop)
                    }
                } else {
                    // Final fallback to resources_in_writablepath
                    val assetAtlasPath = "local_assets/resources_in_writablepath/${assetsPath}$atlasFileName"
                    val assetSkeletonPath = "local_assets/resources_in_writablepath/${assetsPath}$skeletonFileName"
                    // This last location is not probed. If the files are absent,
                    // loadSkeletonInternal logs the error and leaves no skeleton drawn.
                    Log.d(TAG, "Loading from local_assets/resources_in_writablepath/: $assetAtlasPath")
                    glSurfaceView.queueEvent {
                        renderer.loadSkeleton(assetAtlasPath, assetSkeletonPath, animationName!!, loop)
                    }
                }
            }
        } else {
            // Default path if no assets path is provided
            Log.d(TAG, "Loading from assets root")
            // This branch runs only when assetsPathHasBeenSet is true but no path was stored,
            // which happens only if the public flag is set directly.
            glSurfaceView.queueEvent {
                renderer.loadSkeleton(atlasFileName!!, skeletonFileName!!, animationName!!, loop)
            }
        }
    }
    
    /**
     * Stops the GL thread while the view is off screen. This does not touch isPaused.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        glSurfaceView.onPause()
    }
    
    /**
     * Resumes the GL thread on every attach. After pause(), frames still stay skipped because
     * isPaused remains true.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        glSurfaceView.onResume()
    }
    
    /**
     * Runs entirely on the GL thread, apart from the isPaused, padding and callback fields that
     * the view writes from the UI thread.
     */
    private class SpineRenderer(private val context: Context) : GLSurfaceView.Renderer {
        
        private val TAG = "SpineRenderer"
        /**
         * Stays zero until the first onSurfaceChanged. loadSkeletonInternal uses zero to mean "fit
         * later".
         */
        private var screenWidth = 0
        private var screenHeight = 0
        
        /**
         * Checked at the top of onDrawFrame. While true, no time passes for the animation.
         */
        var isPaused = false
        /**
         * Becomes true at the first onSurfaceCreated and is never reset. Loads that arrive after
         * that run immediately.
         */
        private var isGLInitialized = false
        /**
         * Zero means no previous frame, so onDrawFrame uses a fixed 1/60 s step.
         */
        private var lastFrameTime = 0L
        /**
         * Invoked on the GL thread from the AnimationState listener.
         */
        var onAnimationComplete: ((String) -> Unit)? = null
        
        /**
         * These four are created in onSurfaceCreated because each belongs to the GL context that
         * exists at that time.
         */
        private var batch: PolygonSpriteBatch? = null
        private var camera: OrthographicCamera? = null
        private var renderer: SkeletonRenderer? = null
        private var debugRenderer: SkeletonRendererDebug? = null
        /**
         * The debug renderer is created only while this is true, and nothing here sets it.
         */
        private var isDebug = false
        
        private var skeleton: Skeleton? = null
        private var animationState: AnimationState? = null
        private var skeletonData: SkeletonData? = null
        /**
         * Owns the textures of the current skeleton. It is disposed before the next load replaces
         * it.
         */
        private var atlas: TextureAtlas? = null
        
        private var paddingTop: Float = 0f
        private var paddingRight: Float = 0f
        private var paddingBottom: Float = 0f
        private var paddingLeft: Float = 0f
        
        // Store current animation info
        private var currentAnimationName: String? = null
        /**
         * Together with currentAnimationName, this tracks track 0, which a reload in a new context
         * starts again.
         */
        private var currentLoop: Boolean = false
        
        // Frame counter for throttling debug logs
        private var frameCount = 0
        
        // Store pending load request if GL is not yet initialized
        private var pendingLoad: PendingLoad? = null
        // The last load, made again when a new surface brings a new GL context
        private var lastLoad: PendingLoad? = null
        
        /**
         * A data class so that copy() can swap in the current animation when lastLoad is replayed.
         */
        private data class PendingLoad(
            val atlasPath: String,
            val skeletonPath: String,
            val animationName: String,
            val loop: Boolean,
            val isFromFile: Boolean = false
        )
        
        // File handle that reads relative paths from the Android assets
        private class AssetFileHandle(private val assets: AssetManager, file: File) : FileHandle(file, Files.FileType.Internal) {
            /**
             * Opens the relative path from the APK assets instead of the file system.
             */
            override fun read(): InputStream = assets.open(path())
            
            /**
             * An empty path is the assets root. Using File(file, name) there would give "/name",
             * an absolute path that the assets cannot open.
             */
            override fun child(name: String): FileHandle =
                AssetFileHandle(assets, if (file.path.isEmpty()) File(name) else File(file, name))
            
            /**
             * TextureAtlas finds page images through such relative handles. For example,
             * "local_assets/spine/hero/hero.atlas" with "hero.png" becomes
             * "local_assets/spine/hero/hero.png". A null parent gives File(name).
             */
            override fun sibling(name: String): FileHandle = AssetFileHandle(assets, File(file.parent, name))
            
            /**
             * A bare file name has no parent, so its parent is the empty assets root.
             */
            override fun parent(): FileHandle = AssetFileHandle(assets, file.parentFile ?: File(""))
        }
        
        /**
         * Written from the UI thread by play() and read by the next onDrawFrame.
         */
        fun resetLastFrameTime() {
            lastFrameTime = 0L
        }
        
        /**
         * Runs on the first surface and again whenever a new EGL context is created. Every GL
         * object from the previous context is then invalid.
         */
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            Log.d(TAG, "onSurfaceCreated")
            
            // Load libgdx native library
            try {
                // A failure of both loaders is only logged, and setup carries on.
                System.loadLibrary("gdx")
                Log.d(TAG, "Successfully loaded libgdx.so using System.loadLibrary")
            } catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "System.loadLibrary failed, trying GdxNativesLoader")
                try {
                    com.badlogic.gdx.utils.GdxNativesLoader.load()
                    Log.d(TAG, "Successfully loaded using GdxNativesLoader")
                } catch (e2: Exception) {
                    Log.e(TAG, "Failed to load native library", e2)
                }
            }
            
            // Set up Gdx for Android
            Gdx.gl20 = AndroidGL20()
            // Replaced on every new context. Gdx.gl and Gdx.gl20 are process-wide statics that
            // every instance shares.
            Gdx.gl = Gdx.gl20
            
            // Create a minimal Graphics implementation if needed
            if (Gdx.graphics == null) {
                // Gdx.graphics is process-wide and created only once. Whichever renderer creates
                // it first supplies the size reported to libGDX, with 800x600 until that
                // renderer's surface has a size.
                Gdx.graphics = object : com.badlogic.gdx.Graphics {
                    override fun getGL20() = Gdx.gl20
                    override fun getGLVersion() = com.badlogic.gdx.graphics.glutils.GLVersion(
                        com.badlogic.gdx.Application.ApplicationType.Android, "2.0", "OpenGL ES", "2.0"
                    )
                    override fun isGL30Available() = false
                    override fun getGL30() = null
                    override fun isGL31Available() = false
                    override fun getGL31() = null
                    override fun isGL32Available() = false
                    override fun getGL32() = null
                    override fun setGL20(newGL20: com.badlogic.gdx.graphics.GL20?) {}
                    override fun setGL30(newGL30: com.badlogic.gdx.graphics.GL30?) {}
                    override fun setGL31(newGL31: com.badlogic.gdx.graphics.GL31?) {}
                    override fun setGL32(newGL32: com.badlogic.gdx.graphics.GL32?) {}
                    override fun getWidth(): Int = if (screenWidth > 0) screenWidth else 800
                    override fun getHeight(): Int = if (screenHeight > 0) screenHeight else 600
                    override fun getBackBufferWidth(): Int = if (screenWidth > 0) screenWidth else 800
                    override fun getBackBufferHeight(): Int = if (screenHeight > 0) screenHeight else 600
                    override fun getFrameId() = System.nanoTime()
                    // A fixed 1/60. libGDX code that reads this never sees the delta that
                    // onDrawFrame computes.
                    override fun getDeltaTime(): Float = 1f / 60f
                    override fun getRawDeltaTime(): Float = 1f / 60f
                    override fun getFramesPerSecond() = 60
                    override fun getType(): com.badlogic.gdx.Graphics.GraphicsType = com.badlogic.gdx.Graphics.GraphicsType.AndroidGL
                    override fun getPpiX(): Float = 160f
                    override fun getPpiY(): Float = 160f
                    override fun getPpcX(): Float = 160f / 2.54f
                    override fun getPpcY(): Float = 160f / 2.54f
                    override fun getDensity(): Float = 1f
                    override fun supportsDisplayModeChange() = false
                    override fun getPrimaryMonitor() = null
                    override fun getMonitors() = emptyArray<com.badlogic.gdx.Graphics.Monitor>()
                    override fun getDisplayModes(monitor: com.badlogic.gdx.Graphics.Monitor?) = emptyArray<com.badlogic.gdx.Graphics.DisplayMode>()
                    override fun getDisplayModes() = emptyArray<com.badlogic.gdx.Graphics.DisplayMode>()
                    override fun getDisplayMode(monitor: com.badlogic.gdx.Graphics.Monitor?) = null
                    override fun getDisplayMode() = null
                    override fun setFullscreenMode(displayMode: com.badlogic.gdx.Graphics.DisplayMode): Boolean = false
                    override fun setWindowedMode(width: Int, height: Int): Boolean = false
                    override fun setTitle(title: String?) {}
                    override fun setUndecorated(undecorated: Boolean) {}
                    override fun setResizable(resizable: Boolean) {}
                    override fun setVSync(vsync: Boolean) {}
                    override fun getBufferFormat(): com.badlogic.gdx.Graphics.BufferFormat = com.badlogic.gdx.Graphics.BufferFormat(8, 8, 8, 8, 16, 0, 0, false)
                    override fun supportsExtension(extension: String?) = false
                    override fun setContinuousRendering(isContinuous: Boolean) {}
                    override fun isContinuousRendering() = true
                    override fun requestRendering() {}
                    override fun isFullscreen() = false
                    override fun newCursor(pixmap: com.badlogic.gdx.graphics.Pixmap?, xHotspot: Int, yHotspot: Int): com.badlogic.gdx.graphics.Cursor? = null
                    override fun setCursor(cursor: com.badlogic.gdx.graphics.Cursor?) {}
                    override fun setSystemCursor(systemCursor: com.badlogic.gdx.graphics.Cursor.SystemCursor?) {}
                    override fun getBackBufferScale(): Float = 1f
                    override fun getSafeInsetLeft(): Int = 0
                    override fun getSafeInsetTop(): Int = 0
                    override fun getSafeInsetRight(): Int = 0
                    override fun getSafeInsetBottom(): Int = 0
                    override fun setForegroundFPS(fps: Int) {}
                }
            }
            
            // Set up Gdx.app if needed
            if (Gdx.app == null) {
                // Created only if no other instance has created it, and it is shared afterwards.
                // Its logging goes to the Android log.
                Gdx.app = object : Application {
                    private var currentLogLevel = Application.LOG_INFO
                    override fun getApplicationListener() = null
                    override fun getGraphics() = Gdx.graphics
                    override fun getAudio() = null
                    override fun getInput() = null
                    // Reads Gdx.files at call time, so it returns the Files object that
                    // loadSkeletonInternal installs later.
                    override fun getFiles() = Gdx.files
                    override fun getNet() = null
                    override fun log(tag: String, message: String) { Log.i(tag, message) }
                    override fun log(tag: String, message: String, exception: Throwable) { Log.i(tag, message, exception) }
                    override fun error(tag: String, message: String) { Log.e(tag, message) }
                    override fun error(tag: String, message: String, exception: Throwable) { Log.e(tag, message, exception) }
                    override fun debug(tag: String, message: String) { Log.d(tag, message) }
                    override fun debug(tag: String, message: String, exception: Throwable) { Log.d(tag, message, exception) }
                    override fun setLogLevel(logLevel: Int) { currentLogLevel = logLevel }
                    override fun getLogLevel(): Int = currentLogLevel
                    override fun setApplicationLogger(applicationLogger: ApplicationLogger?) {}
                    override fun getApplicationLogger() = null
                    override fun getType() = Application.ApplicationType.Android
                    override fun getVersion(): Int = Build.VERSION.SDK_INT
                    override fun getJavaHeap(): Long = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
                    override fun getNativeHeap(): Long = Debug.getNativeHeapAllocatedSize()
                    override fun getPreferences(name: String?) = null
                    override fun getClipboard() = null
                    // Runs the runnable at once on the caller's thread, which here is the GL
                    // thread.
                    override fun postRunnable(runnable: Runnable) { runnable.run() }
                    override fun exit() {}
                    override fun addLifecycleListener(listener: LifecycleListener?) {}
                    override fun removeLifecycleListener(listener: LifecycleListener?) {}
                }
            }
            
            // A new surface means a new GL context, so batch, camera and renderer are built here
            // rather than in the constructor. The previous batch's buffers are freed first.
            batch?.dispose()
            // Each new context gets a new batch. The camera and skeleton renderer are replaced as
            // well.
            batch = PolygonSpriteBatch()
            camera = OrthographicCamera()
            renderer = SkeletonRenderer()
            // Premultiplied output matches the GL_ONE, GL_ONE_MINUS_SRC_ALPHA blending set in
            // onDrawFrame.
            renderer?.setPremultipliedAlpha(true)
            
            if (isDebug) {
                debugRenderer = SkeletonRendererDebug()
                debugRenderer?.setBoundingBoxes(false)
                debugRenderer?.setRegionAttachments(false)
            }
            
            // Set before the reload below, so loads queued from now on skip pendingLoad and run at
            // once.
            isGLInitialized = true
            
            // Process pending load request if any. Otherwise the last skeleton loads again, with
            // its current animation: its textures went with the previous GL context.
            (pendingLoad ?: lastLoad?.let { it.copy(animationName = currentAnimationName ?: it.animationName, loop = currentLoop) })?.let { load ->
                loadSkeletonInternal(load.atlasPath, load.skeletonPath, load.animationName, load.loop, load.isFromFile)
                // Example: "idle" was loaded looping, then setAnimation(0, "jump", false) ran. A
                // new surface reloads the same files with "jump" and loop false. When the reload
                // comes from lastLoad, pendingLoad is already null.
                pendingLoad = null
            }
        }
        
        /**
         * The camera is also set here so that drawing lines up even before a skeleton exists. An
         * existing skeleton is refitted to the new size.
         */
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            Log.d(TAG, "onSurfaceChanged: $width x $height")
            screenWidth = width
            screenHeight = height
            
            // Set up orthogonal camera that matches screen size (not virtual size)
            camera?.setToOrtho(false, width.toFloat(), height.toFloat())
            
            // If skeleton is already loaded, update viewport
            skeleton?.let { setupViewport(it, width, height) }
        }
        
        /**
         * The clear runs every frame, so the surface stays transparent when no skeleton is loaded
         * or loading failed.
         */
        override fun onDrawFrame(gl: GL10?) {
            // Skip rendering if paused or not initialized
            if (isPaused || !isGLInitialized) {
                if (frameCount % 60 == 0) {
                    Log.d(TAG, "onDrawFrame skipped: isPaused=$isPaused, isGLInitialized=$isGLInitialized")
                }
                return
            }
            
            // Counts only frames that are actually drawn. The debug logs use it to print once
            // every 60 frames.
            frameCount++
            
            // Update animation
            val currentTime = System.nanoTime()
            // Examples: a 33 ms gap gives 0.033, a 250 ms stall is clamped to 0.1, and 0.2 ms is
            // raised to 0.001.
            val deltaTime = if (lastFrameTime == 0L) {
                // First frame
                1f / 60f
            } else {
                // Calculate actual delta time
                val calculatedDelta = (currentTime - lastFrameTime) / 1_000_000_000f
                // Clamp between min and max to prevent huge jumps
                calculatedDelta.coerceIn(1f / 1000f, 1f / 10f)
            }
            lastFrameTime = currentTime
            
            // Animations are applied before the world transform is computed, so the bones drawn
            // reflect this frame's pose.
            animationState?.update(deltaTime)
            animationState?.apply(skeleton)
            // Physics constraints simulate against the skeleton's own time.
            skeleton?.update(deltaTime)
            // Physics.update steps physics constraints using the time that skeleton.update just
            // advanced.
            skeleton?.updateWorldTransform(Skeleton.Physics.update)
            
            // Clear with transparent background
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
            // Zero alpha in the clear colour leaves uncovered pixels see-through, because the
            // surface and config carry alpha.
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
            
            // Test if we're drawing anything at all
            if (frameCount % 60 == 0) {
                Log.d(TAG, "Testing basic rendering...")
            }
            
            // Enable blending for transparent background
            Gdx.gl.glEnable(GL20.GL_BLEND)
            // Blending is set here for GL state in general. The batch sets the same function again
            // below, because begin() applies its own blend settings.
            Gdx.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA)
            
            skeleton?.let { skel ->
                val cam = camera
                val batchSprite = batch
                
                // Debug skeleton info
                if (frameCount % 60 == 0) {
                    Log.d(TAG, "Drawing skeleton - Position: (${skel.x}, ${skel.y}), Scale: (${skel.scaleX}, ${skel.scaleY})")
                    Log.d(TAG, "Camera position: (${cam?.position?.x}, ${cam?.position?.y}), zoom: ${cam?.zoom}")
                    Log.d(TAG, "Screen size: ${screenWidth}x${screenHeight}")
                    // Check slots
                    var visibleAttachments = 0
                    skel.slots.forEach { slot ->
                        if (slot.attachment != null) visibleAttachments++
                    }
                    Log.d(TAG, "Visible attachments: $visibleAttachments/${skel.slots.size}")
                }
                
                // The camera must be updated before its combined matrix is read, or the batch
                // would project with a stale matrix.
                cam?.update()
                batchSprite?.projectionMatrix = cam?.combined
                
                batchSprite?.begin()
                // Always use premultiplied alpha for transparent backgrounds
                batchSprite?.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA)
                // Draws the skeleton's attachments with the batch between begin and end. It would
                // throw if called outside that pair.
                renderer?.draw(batchSprite, skel)
                batchSprite?.end()
                
                // The debug overlay uses a separate shape renderer that needs its own projection.
                if (isDebug) {
                    debugRenderer?.shapeRenderer?.projectionMatrix = cam?.combined
                    debugRenderer?.draw(skel)
                }
            } ?: run {
                // Logs once every 60 drawn frames while nothing is loaded.
                if (frameCount % 60 == 0) {
                    Log.d(TAG, "onDrawFrame: skeleton is null")
                }
            }
        }
        
        /**
         * Before the first surface exists, the latest request replaces any earlier pending one,
         * and onSurfaceCreated runs it.
         */
        fun loadSkeleton(atlasPath: String, skeletonPath: String, animationName: String, loop: Boolean) {
            Log.d(TAG, "loadSkeleton: atlas=$atlasPath, skeleton=$skeletonPath, animation=$animationName")
            
            if (!isGLInitialized) {
                pendingLoad = PendingLoad(atlasPath, skeletonPath, animationName, loop, false)
                return
            }
            
            loadSkeletonInternal(atlasPath, skeletonPath, animationName, loop, false)
        }
        
        /**
         * Differs from loadSkeleton only in the recorded flag. Whether a path is read from disk is
         * decided in Gdx.files, by whether the path is absolute.
         */
        fun loadSkeletonFromFile(atlasPath: String, skeletonPath: String, animationName: String, loop: Boolean) {
            Log.d(TAG, "loadSkeletonFromFile: atlas=$atlasPath, skeleton=$skeletonPath, animation=$animationName")
            
            if (!isGLInitialized) {
                pendingLoad = PendingLoad(atlasPath, skeletonPath, animationName, loop, true)
                return
            }
            
            loadSkeletonInternal(atlasPath, skeletonPath, animationName, loop, true)
        }
        
        /**
         * Replaces the atlas, skeleton data, skeleton and animation state together. Any exception
         * during the load leaves nothing drawn.
         */
        private fun loadSkeletonInternal(atlasPath: String, skeletonPath: String, animationName: String, loop: Boolean, isFromFile: Boolean) {
            // Recorded before the attempt, so even a failed load is tried again when a new surface
            // arrives.
            lastLoad = PendingLoad(atlasPath, skeletonPath, animationName, loop, isFromFile)
            try {
                Log.d(TAG, "loadSkeletonInternal: Starting load")
                Log.d(TAG, "Atlas path: $atlasPath")
                Log.d(TAG, "Skeleton path: $skeletonPath")
                Log.d(TAG, "Animation: $animationName")
                
                // Ensure Gdx.files is set up; absolute paths are read from disk, others from the assets
                if (Gdx.files == null) {
                    // Installed once for the whole process. internal(path) on an absolute path
                    // such as "/data/user/0/app/files/a.atlas" reads from disk, and
                    // "local_assets/spine/a.atlas" reads from assets.
                    Gdx.files = object : Files {
                        override fun getFileHandle(path: String, type: Files.FileType): FileHandle =
                            if (type == Files.FileType.Absolute || File(path).isAbsolute) FileHandle(File(path))
                            else AssetFileHandle(context.assets, File(path))
                        override fun classpath(path: String) = getFileHandle(path, Files.FileType.Classpath)
                        override fun internal(path: String) = getFileHandle(path, Files.FileType.Internal)
                        override fun external(path: String) = getFileHandle(path, Files.FileType.External)
                        override fun absolute(path: String) = getFileHandle(path, Files.FileType.Absolute)
                        override fun local(path: String) = getFileHandle(path, Files.FileType.Local)
                        override fun getExternalStoragePath() = null
                        override fun isExternalStorageAvailable() = false
                        override fun getLocalStoragePath(): String = context.filesDir.absolutePath
                        override fun isLocalStorageAvailable() = true
                    }
                }
                
                // Dispose previous resources
                atlas?.dispose()
                
                // Load atlas
                atlas = TextureAtlas(Gdx.files.internal(atlasPath))
                
                // Attachments are resolved against this atlas. The data stays in the units of the
                // skeleton file, and setupViewport does the scaling.
                val json = SkeletonJson(atlas)
                json.setScale(1f)  // Use 1:1 scale since we manually handle the transform
                
                // Load skeleton data
                skeletonData = json.readSkeletonData(Gdx.files.internal(skeletonPath))
                
                // The skeleton starts at the origin. Its real position and scale come from
                // setupViewport.
                skeleton = Skeleton(skeletonData)
                skeleton?.setPosition(0f, 0f)
                
                val boneCount = skeleton?.bones?.size
                Log.d(TAG, "Skeleton created, bones count: $boneCount")
                Log.d(TAG, "Skeleton width: ${skeleton?.data?.width}, height: ${skeleton?.data?.height}")
                
                // Setup animation state
                animationState = AnimationState(AnimationStateData(skeletonData).apply {
                    // Zero mix means switching animations snaps to the new pose with no crossfade.
                    defaultMix = 0f
                })
                
                // Add listener to track animation events
                animationState?.addListener(object : AnimationState.AnimationStateListener {
                    override fun start(entry: AnimationState.TrackEntry?) {
                        val animName = entry?.animation?.name
                        Log.d(TAG, "Animation started: $animName, loop: ${entry?.loop}")
                    }
                    
                    override fun interrupt(entry: AnimationState.TrackEntry?) {
                        val animName = entry?.animation?.name
                        Log.d(TAG, "Animation interrupted: $animName")
                    }
                    
                    override fun end(entry: AnimationState.TrackEntry?) {
                        val animName = entry?.animation?.name
                        Log.d(TAG, "Animation ended: $animName, loop: ${entry?.loop}")
                    }
                    
                    override fun dispose(entry: AnimationState.TrackEntry?) {
                    }
                    
                    // Spine fires this at the end of each animation cycle. Only non-looping
                    // entries reach the callback, so looping animations never report completion.
                    override fun complete(entry: AnimationState.TrackEntry?) {
                        val animName = entry?.animation?.name
                        Log.d(TAG, "Animation complete (one cycle): $animName, loop: ${entry?.loop}")
                        
                        // Send onAnimationsFinish event for non-looping animations
                        if (entry?.loop == false) {
                            animName?.let {
                                Log.d(TAG, "Firing onAnimationComplete for non-looping animation: $it, callback exists: ${onAnimationComplete != null}")
                                onAnimationComplete?.invoke(it) ?: run {
                                    Log.e(TAG, "onAnimationComplete callback is null!")
                                }
                            }
                        }
                    }
                    
                    override fun event(entry: AnimationState.TrackEntry?, event: Event?) {
                    }
                })
                
                // Start animation
                Log.d(TAG, "Setting animation: $animationName, loop: $loop")
                currentAnimationName = animationName
                currentLoop = loop
                // Spine throws for an animation name the skeleton lacks. The catch below then
                // drops the skeleton.
                val trackEntry = animationState?.setAnimation(0, animationName, loop)
                Log.d(TAG, "Animation set: ${trackEntry?.animation?.name}, duration: ${trackEntry?.animation?.duration}")
                
                // Setup viewport if screen size is available
                if (screenWidth > 0 && screenHeight > 0) {
                    // Without a size yet, the fit waits for onSurfaceChanged.
                    skeleton?.let { s ->
                        setupViewport(s, screenWidth, screenHeight)
                    }
                    Log.d(TAG, "Viewport setup with screen size: ${screenWidth}x${screenHeight}")
                } else {
                    Log.d(TAG, "Screen size not available yet: ${screenWidth}x${screenHeight}")
                }
                
                Log.d(TAG, "Skeleton loaded successfully")
                
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load skeleton", e)
                // The previous atlas is disposed already, so its skeleton is no longer drawn.
                skeleton = null
                animationState = null
            }
        }
        
        /**
         * Measures the skeleton unscaled in its setup pose, then scales it so the padded box fills
         * 80% of the tighter screen axis, and centres it on the screen.
         */
        private fun setupViewport(skeleton: Skeleton, screenWidth: Int, screenHeight: Int) {
            Log.d(TAG, "setupViewport: Setting up viewport for ${screenWidth}x${screenHeight}")
            
            // Ensure skeleton is in setup pose, unscaled at the origin, before getting bounds
            skeleton.setPosition(0f, 0f)
            skeleton.setScale(1f, 1f)
            // This also resets the live animation pose. The next frame's apply restores it.
            skeleton.setToSetupPose()
            skeleton.updateWorldTransform(Skeleton.Physics.update)
            
            // Get skeleton bounds
            val bounds = Vector2()
            val size = Vector2()
            // Writes the lower-left corner into bounds and the width and height into size. The
            // FloatArray is scratch space for the vertex data.
            skeleton.getBounds(bounds, size, FloatArray())
            
            Log.d(TAG, "Skeleton bounds - offset: (${bounds.x}, ${bounds.y}), size: (${size.x}, ${size.y})")
            
            // Handle zero bounds
            if (size.x <= 0 || size.y <= 0) {
                // The bounds offset is kept. Only the size falls back to 100 by 100, so the scale
                // stays finite.
                Log.w(TAG, "Invalid skeleton bounds, using default size")
                size.x = 100f
                size.y = 100f
            }
            
            // Padding widens only the box used for scale, not the centre. Example: a 1000x800
            // screen, bounds (-100, 0), size 200x400 and no padding give a scale of min(5, 2) ×
            // 0.8 = 1.6.
            val paddedSize = Vector2()
            paddedSize.x = size.x + paddingLeft + paddingRight
            paddedSize.y = size.y + paddingTop + paddingBottom
            
            // Calculate skeleton center
            val centerX = bounds.x + size.x / 2
            // The centre comes from the unpadded bounds, so uneven padding shrinks the skeleton
            // without moving it off centre. In the example, the centre is (0, 200).
            val centerY = bounds.y + size.y / 2
            
            // Calculate scale to fit skeleton to screen, maintaining aspect ratio
            val scale = minOf(screenWidth / paddedSize.x, screenHeight / paddedSize.y) * 0.8f
            
            Log.d(TAG, "Calculated scale: $scale")
            
            // Set up camera with screen dimensions
            camera?.setToOrtho(false, screenWidth.toFloat(), screenHeight.toFloat())
            // setToOrtho puts the camera centre at (screenWidth / 2, screenHeight / 2), which is
            // where the skeleton's centre is moved to.
            camera?.update()
            
            // Since the camera center is at (screenWidth/2, screenHeight/2),
            // we want to position the skeleton so its center appears there
            // The skeleton position we set directly affects where things are drawn
            val skeletonOffsetX = screenWidth / 2f - centerX * scale
            // Continuing the example: x = 500 - 0 × 1.6 = 500 and y = 400 - 200 × 1.6 = 80.
            val skeletonOffsetY = screenHeight / 2f - centerY * scale
            
            Log.d(TAG, "Setting skeleton position: ($skeletonOffsetX, $skeletonOffsetY) with scale: $scale")
            
            // Position and scale are applied only now, after the bounds were taken from the
            // unscaled skeleton at the origin.
            skeleton.setPosition(skeletonOffsetX, skeletonOffsetY)
            skeleton.setScale(scale, scale)
            
            // Update world transform after setting position and scale
            skeleton.updateWorldTransform(Skeleton.Physics.update)
        }
        
        /**
         * A null entry means no animation state is loaded yet. An unknown name throws and is only
         * logged here, and unlike a failed load the skeleton stays.
         */
        fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean) {
            Log.d(TAG, "setAnimation called: track=$trackIndex, name=$animationName, loop=$loop")
            try {
                val trackEntry = animationState?.setAnimation(trackIndex, animationName, loop)
                if (trackEntry != null) {
                    // Track 0's animation is the one a reload in a new GL context starts again.
                    if (trackIndex == 0) {
                        // Other tracks are not remembered, so a reload in a new context restarts
                        // only the track-0 animation.
                        currentAnimationName = animationName
                        currentLoop = loop
                    }
                    Log.d(TAG, "Animation set successfully: ${trackEntry.animation?.name}, duration=${trackEntry.animation?.duration}s, loop=${trackEntry.loop}")
                } else {
                    Log.e(TAG, "Failed to set animation: $animationName")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error setting animation: $animationName", e)
            }
        }
        
        /**
         * The skeleton's whole skin is replaced by a copy holding just the named skin. An unknown
         * name leaves the current skin as it was. A later reload goes back to the default skin.
         */
        fun toggleSkin(skinName: String) {
            skeleton?.let { skel ->
                skeletonData?.let { data ->
                    val skin = Skin("custom")
                    data.findSkin(skinName)?.let { skeletonSkin ->
                        skin.addSkin(skeletonSkin)
                        skel.skin = skin
                        // Resets slot attachments, so the new skin's attachments replace those
                        // that the old skin had set.
                        skel.setSlotsToSetupPose()
                    }
                }
            }
        }
        
        /**
         * Written from the UI thread. It takes effect only at the next setupViewport, which runs
         * on a load or a surface size change.
         */
        fun setPadding(top: Float, right: Float, bottom: Float, left: Float) {
            this.paddingTop = top
            this.paddingRight = right
            this.paddingBottom = bottom
            this.paddingLeft = left
        }
    }
}
