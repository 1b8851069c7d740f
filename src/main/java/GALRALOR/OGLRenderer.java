package GALRALOR;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL probe of OpenGLActivity: once the surface exists it stores the driver's GL vendor, renderer
 * and version in CPUID (SocInfos copies the GPU strings into each SoC at init) and finishes the
 * activity.
 */
public class OGLRenderer implements GLSurfaceView.Renderer
{
	private final Activity m_Activity;

	public OGLRenderer(Activity activity)
	{
		m_Activity = activity;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		CPUID cpuid = CPUID.getInstance();
		String szVendor = gl.glGetString(GL10.GL_VENDOR);
		String szRenderer = gl.glGetString(GL10.GL_RENDERER);
		String szVersion = gl.glGetString(GL10.GL_VERSION);
		// The SoC tables call String methods on these, so a string the driver does not give stays ""
		if (szVendor != null)
			cpuid.socinfos.m_szSystemGPUVendor = szVendor;
		if (szRenderer != null)
			cpuid.socinfos.m_szSystemGPURenderer = szRenderer;
		if (szVersion != null)
			cpuid.m_szOpenGLVersion = szVersion;
		m_Activity.finish();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
	}
}
