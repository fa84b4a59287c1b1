// Stand-in for Processing's OpenGL renderer P2D, used only on machines for
// which JOGL 2.1.5 has no natives (ARM64): it draws the window with Java2D.
package processing.opengl;

/**
 * Unlike Processing's P2D, no OpenGL context exists here.
 */
public class PGraphics2D extends processing.core.PGraphicsJava2D {
}
