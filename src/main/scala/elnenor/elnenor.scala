package elnenor

import javax.swing.JFrame
import scala.tools.nsc.interpreter.{ILoop, NamedParam}
import scala.tools.nsc.Settings

/** This package allows to program with Processing in the Scala REPL.
  */
object elnenor extends processing.core.PApplet {

  var sketch: elnenor = _

  /** called when this is used directly with scala */
  def main(args: Array[String]) = {
    sketch = createSketch()
    sketch.startInterpreter(args)
    // the REPL is left: end the sketch, and with it the program
    sketch.exit()
   }

  /** Creates a sketch, starts it and sets its size */
  def createSketch(width: Int = 500, height : Int = 500): elnenor  = {
    val sketch = new elnenor()
    sketch.startSketch(width, height)
    // Must follow startSketch, because the size override resizes the frame only once _frame
    // exists.
    sketch.size(width, height)
    sketch
  }
}

class elnenor extends processing.core.PApplet {
  /**
   * Let REPL code pass Double values like 0.5 where Processing expects Float.
   */
  implicit def float2Double(f: Float): Double = f
  implicit def double2Float(d: Double): Float = d.toFloat

  private var _frame: JFrame = null
  private var _setup: () => Unit = null
  private var _draw: () => Unit = null
  private var _keyPressed: () => Unit = null
  private var _keyReleased: () => Unit = null
  private var _mousePressed: () => Unit = null
  private var _mouseDragged: () => Unit = null
  private var _mouseReleased: () => Unit = null
  private var _mouseMoved: () => Unit = null

  /** Creates a frame to embed the sketch, starts sketch */
  def startSketch(w: Int = 500, h: Int = 500) : Unit = {
    _frame = new JFrame("elnenor")
    _frame.getContentPane().add(this)
    _frame.setResizable(true)
    _frame.pack()
    width = w
    height = h
    init()
    // wait until we have a defined size
    while (defaultSize && ! finished) {
      delay(5)
    }

    _frame.setVisible(true)
  }

  /** Resize frame and its content to new size */
  override def size(w: Int, h: Int): Unit = {
    // Before startSketch has built the frame, only the applet itself is resized.
    if (_frame != null) _frame.setSize(w, h)
    super.size(w, h)
  }

  override def setup(): Unit = {
    if (_setup != null) _setup()
  }

  override def draw(): Unit = {
    if (_draw != null) _draw()
  }

  override def keyPressed(): Unit = {
    if (_keyPressed != null) _keyPressed()
  }

  override def keyReleased(): Unit = {
    if (_keyReleased != null) _keyReleased()
  }

  override def mousePressed(): Unit = {
    if (_mousePressed != null) _mousePressed()
  }

  override def mouseDragged(): Unit = {
    if (_mouseDragged != null) _mouseDragged()
  }

  override def mouseReleased(): Unit = {
    if (_mouseReleased != null) _mouseReleased()
  }

  override def mouseMoved(): Unit = {
    if (_mouseMoved != null) _mouseMoved()
  }

  // register a handler, or remove it when called without one

  def onDraw(f: () => Unit): Unit = _draw = f
  def onDraw() : Unit = _draw = null

  def onMousePressed(f: () => Unit): Unit = _mousePressed = f
  def onMousePressed(): Unit = _mousePressed = null

  def onMouseDragged(f: () => Unit): Unit = _mouseDragged = f
  def onMouseDragged(): Unit = _mouseDragged = null

  def onMouseReleased(f: () => Unit): Unit = _mouseReleased = f
  def onMouseReleased(): Unit = _mouseReleased = null

  def onMouseMoved(f: () => Unit): Unit = _mouseMoved = f
  def onMouseMoved(): Unit = _mouseMoved = null

  def onKeyPressed(f: () => Unit): Unit = _keyPressed = f
  def onKeyPressed(): Unit = _keyPressed = null

  def onKeyReleased(f: () => Unit): Unit = _keyReleased = f
  def onKeyReleased(): Unit = _keyReleased = null

  // these two functions are for use in the repl
  /** Create a sketch with option dimensions */
  def createSketch(w: Int = 500, h: Int = 500): elnenor = elnenor.createSketch(w,h)

  /** Create a new sketch and shadow the old one */
  def newSketch(w: Int = 500, h: Int = 500) = {
    val s = elnenor.createSketch(w,h)
    // access to same REPL
    s.il = il
    ILoop.loopToInterpreter(il).bind("sketch", s)
    // Rebinding "sketch" and importing again makes unqualified calls reach the new sketch.
    ILoop.loopToInterpreter(il).quietRun("import sketch._")
  }

  /** Remove old definitions and reset the namespace */
  def reset() = {
    // reset drops every binding, so "sketch" and the imports must be restored afterwards.
    ILoop.loopToInterpreter(il).reset()
    ILoop.loopToInterpreter(il).bind("sketch", this)
    ILoop.loopToInterpreter(il).quietRun("""
		  import processing.core._
		  import processing.core.PConstants._
          import processing.core.PApplet._
		  import elnenor.elnenor
		  import sketch._""")
  }

  var noCompletion = false
  var il : ILoop = _

  def startInterpreter(args: Array[String]) = {
    // Must be read before the settings are built below.
    if (args.contains("-t")) {
      noCompletion = true
    }

    // Inside the anonymous ILoop below, `this` would be the loop, so the sketch is captured here.
    val sketch = this
    il = new ILoop() {
      override def prompt = "elnenor>"

      override def createInterpreter(): Unit = {
        super.createInterpreter()
        // Bind "sketch" before the imports, because `import sketch._` needs that name.
        intp.quietBind(NamedParam.tuple(("sketch", sketch)))
        intp.quietRun("""
                          import processing.core._
                          import processing.core.PConstants._
                          import processing.core.PApplet._
                          import elnenor.elnenor			     
			              import sketch._""")

        // run each given file (except the "-t" option) in the interpreter
        for (f <- args; if (f != "-t")) {
          // Each file runs as one whole input after the imports, so it can call sketch members
          // unqualified; a missing file throws.
          val source = io.Source.fromFile(f)
          val inputFile = try source.mkString finally source.close()
          intp.quietRun(inputFile)
        }
      }
    }

    il.settings = new Settings
    // explicitly set the classloader
    il.settings.embeddedDefaults(getClass.getClassLoader);
    // tell it to use the Java classpath
    il.settings.usejavacp.value = true
    // enable or disable code completion
    il.settings.noCompletion.value = noCompletion
    // run the repl synchronously
    il.settings.Yreplsync.value = true

    // Blocks until the user leaves the REPL.
    il.process(il.settings)

    println("Good bye")

    il.closeInterpreter()
  }

}
