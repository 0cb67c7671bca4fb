package norvaren;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives Swing windows as a user would: finds components, clicks them on the event thread and
 * answers the file choosers and option panes they open.
 */
public class Gui {

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    public static <T> List<T> all(Container c, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) result.add(type.cast(child));
            if (child instanceof Container) result.addAll(all((Container) child, type));
        }
        return result;
    }

    static <T> T find(Container c, Class<T> type, Predicate<T> p) {
        for (T t : all(c, type))
            if (p.test(t)) return t;
        throw new AssertionError("no " + type.getSimpleName() + " found");
    }

    static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Clicks the button; a modal dialog it opens must be answered by an answerer started first. */
    static void click(AbstractButton b) throws Exception {
        edt(b::doClick);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> {});
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The first showing window of the type. */
    static <T extends Window> T window(Class<T> type) throws Exception {
        for (int i = 0; i < 400; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing()) return type.cast(w);
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    static <T> T showing(Class<T> type) throws Exception {
        for (int i = 0; i < 400; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    List<T> found = all(w, type);
                    if (!found.isEmpty()) return found.get(0);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    /** On a background thread, waits for a showing component of the type, then acts on it on the event thread. */
    static <T> void whenShowing(Class<T> type, Consumer<T> action) {
        new Thread(() -> {
            try {
                T component = showing(type);
                SwingUtilities.invokeLater(() -> action.accept(component));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    /** Answers the next file chooser with the file. */
    static void chooseFile(File file) {
        whenShowing(JFileChooser.class, chooser -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Types the text into the next input pane and presses OK. */
    static void type(String text) {
        whenShowing(JOptionPane.class, pane -> {
            pane.setInputValue(text);
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }

    /** Answers the next option pane with the option, returning its message through the holder. */
    static void answer(Object option, String[] message) {
        whenShowing(JOptionPane.class, pane -> {
            message[0] = String.valueOf(pane.getMessage());
            pane.setValue(option);
        });
    }
}
