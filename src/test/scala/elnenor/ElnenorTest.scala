/*
 * Tests a program that opens an interactive prompt around a drawing sketch. Most tests start it as
 * a child process, feed commands on standard input and search the combined printed output and exit
 * status. The others call elnenor.createSketch directly, dispatch AWT events and use await to
 * poll, because the sketch's animation thread changes state later.
 */
package elnenor

import java.awt.AWTEvent
import java.awt.event.{KeyEvent, MouseEvent}
import java.io.File
import java.nio.file.Files
import java.util.concurrent.{ConcurrentLinkedQueue, TimeUnit}
import javax.swing.SwingUtilities
import org.junit.Assert._
import org.junit.Test

class ElnenorTest {
  /** Runs the program as a child process on the given input; returns what it printed and its status. */
  def run(input: String, args: String*): (String, Int) = {
    val java = System.getProperty("java.home") + "/bin/java"
    // The child runs on the same JVM and class path as the test, so the main class resolves
    // without packaging.
    val cmd = Seq(java, "-cp", System.getProperty("java.class.path"), "elnenor.elnenor") ++ args
    val log = File.createTempFile("elnenor", ".out")
    // Standard error is merged into a temporary file, so exceptions such as FileNotFoundException
    // appear in the returned text.
    val p = new ProcessBuilder(cmd: _*).redirectErrorStream(true).redirectOutput(log).start()
    p.getOutputStream.write(input.getBytes)
    p.getOutputStream.close()
    // A child still alive after 60 seconds is killed, so exitValue below has a status to return.
    if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly().waitFor()
    (new String(Files.readAllBytes(log.toPath)), p.exitValue)
  }

  /** Waits up to five seconds for cond, which the sketch's animation thread may make true later. */
  def await(what: => String, cond: => Boolean): Unit = {
    val end = System.currentTimeMillis + 5000
    // Polls every 20 ms; the assertion checks cond once more, so a change just after the deadline
    // still passes.
    while (!cond && System.currentTimeMillis < end) Thread.sleep(20)
    assertTrue(what, cond)
  }

  @Test def startAndDrawAtThePrompt(): Unit = {
    val (out, status) = run("width\nbackground(255, 0, 0)\nellipse(250.5, 250, 100, 100)\n" +
      "red(get(10, 10))\ngreen(get(250, 250))\n:quit\n")
    assertTrue(out, out.contains("elnenor>") && out.contains("Int = 500") && !out.contains("error"))
    // Exactly two results must print 255.0: red at (10, 10) on the red background and green at the
    // ellipse's centre.
    assertEquals(out, 2, "Float = 255.0".r.findAllIn(out).size)
    assertTrue(out, out.contains("Good bye"))
    assertEquals(0, status)
  }

  @Test def scriptFilesRunInOrderBeforeThePrompt(): Unit = {
    val a = File.createTempFile("first", ".scala")
    val b = File.createTempFile("second", ".scala")
    Files.write(a.toPath, "def half = width / 2".getBytes)
    Files.write(b.toPath, "val quarter = half / 2".getBytes)
    val (out, status) = run("half + quarter\n:quit\n", a.getPath, b.getPath)
    // With width 500, half is 250 and quarter is 125, giving 375; this also shows the second
    // script sees the first's definition.
    assertTrue(out, out.contains("Int = 375"))
    assertEquals(0, status)

    val (missing, failed) = run(":quit\n", "missing.scala")
    assertTrue(missing, missing.contains("java.io.FileNotFoundException: missing.scala"))
    // A script file that cannot be read must end the program with a non-zero status.
    assertNotEquals(0, failed)
  }

  @Test def optionTTurnsCompletionOff(): Unit = {
    val (out, status) = run("il.settings.noCompletion.value\n:quit\n", "-t")
    assertTrue(out, out.contains("Boolean = true") && !out.contains("Exception"))
    assertEquals(0, status)
    // Without -t the same setting reads false.
    assertTrue(run("il.settings.noCompletion.value\n:quit\n")._1.contains("Boolean = false"))
  }

  @Test def handlersRunAndAreRemoved(): Unit = {
    val s = elnenor.createSketch(100, 100)
    val calls = new ConcurrentLinkedQueue[String]
    // Calling the remover with no argument takes the handler away. The sleep lets pending calls
    // finish before clearing, and a second dispatch must then produce no call within 300 ms.
    def check(name: String, add: (() => Unit) => Unit, remove: () => Unit, event: Option[AWTEvent]): Unit = {
      add(() => calls.add(name))
      event.foreach(s.dispatchEvent)
      await(name, calls.contains(name))
      remove()
      Thread.sleep(200)
      calls.clear()
      event.foreach(s.dispatchEvent)
      Thread.sleep(300)
      assertFalse(name, calls.contains(name))
    }
    def mouse(id: Int) = Some(new MouseEvent(s, id, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1))
    def key(id: Int) = Some(new KeyEvent(s, id, 0, 0, KeyEvent.VK_A, 'a'))
    // Draw has no event to dispatch; only the animation thread can trigger it.
    check("draw", s.onDraw(_), () => s.onDraw(), None)
    check("mousePressed", s.onMousePressed(_), () => s.onMousePressed(), mouse(MouseEvent.MOUSE_PRESSED))
    check("mouseDragged", s.onMouseDragged(_), () => s.onMouseDragged(), mouse(MouseEvent.MOUSE_DRAGGED))
    check("mouseReleased", s.onMouseReleased(_), () => s.onMouseReleased(), mouse(MouseEvent.MOUSE_RELEASED))
    check("mouseMoved", s.onMouseMoved(_), () => s.onMouseMoved(), mouse(MouseEvent.MOUSE_MOVED))
    check("keyPressed", s.onKeyPressed(_), () => s.onKeyPressed(), key(KeyEvent.KEY_PRESSED))
    check("keyReleased", s.onKeyReleased(_), () => s.onKeyReleased(), key(KeyEvent.KEY_RELEASED))
  }

  @Test def createSketchAndSizeSetSketchAndWindow(): Unit = {
    val s = elnenor.createSketch(200, 100)
    val window = SwingUtilities.getWindowAncestor(s)
    def sizes = (s.width, s.height, window.getWidth, window.getHeight)
    // The window must follow the sketch's size, not only the sketch's own fields.
    await(sizes.toString, sizes == (200, 100, 200, 100))
    s.size(300, 150)
    await(sizes.toString, sizes == (300, 150, 300, 150))
  }

  @Test def newSketchAtThePrompt(): Unit = {
    val (out, _) = run("newSketch(300, 200)\nwidth\nsketch.height\n:quit\n")
    assertTrue(out, out.contains("Int = 300") && out.contains("Int = 200"))
  }

  @Test def resetAtThePrompt(): Unit = {
    val (out, _) = run("val x = 5\nreset()\nx\nsketch.width\nPI\nwidth + 1\n:quit\n")
    // After reset the user's value x is gone, but width 500 and PI are defined again.
    assertTrue(out, out.contains("not found: value x") && out.contains("Int = 500"))
    assertTrue(out, out.contains("Float = 3.14159") && out.contains("Int = 501"))
  }
}
