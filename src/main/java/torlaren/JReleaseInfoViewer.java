/*
 * Collects the release values of a ReleaseInfo subclass once, at construction, and then prints
 * them or shows them in a window. The constructor creates the class through its no-argument
 * constructor and calls every no-argument getter declared on ReleaseInfo. It stores each result by
 * name in a sorted map, which showText and showInfo only read.
 */
package torlaren;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.awt.BorderLayout;
import java.lang.reflect.Method;
import java.util.TreeMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows the release values of a ReleaseInfo class, on the console or in a window.
 */
public class JReleaseInfoViewer {

    private final String title;
    private final Map<String, String> values = new TreeMap<String, String>();

    public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws Exception {
        ReleaseInfo info = releaseInfoClass.getDeclaredConstructor().newInstance();
        // Getters are taken from ReleaseInfo but invoked on the subclass instance, so overrides
        // supply the values; getVersion is stored under "Version", and a null result becomes
        // "null".
        for (Method getter : ReleaseInfo.class.getDeclaredMethods()) {
            if (getter.getName().startsWith("get") && getter.getParameterCount() == 0) {
                values.put(getter.getName().substring(3), String.valueOf(getter.invoke(info)));
            }
        }
        title = info.getProject() + " " + info.getVersion();
    }

    /** Prints each release value, one "name: value" line each. */
    public void showText() {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            System.out.println(entry.getKey() + ": " + entry.getValue());
        }
    }

    /** Opens a window with a table of the release values. */
    public void showInfo() {
        // Rows are copied on the calling thread, and the frame is built later on the event
        // dispatch thread.
        final Object[][] rows = new Object[values.size()][];
        int i = 0;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            rows[i++] = new Object[] { entry.getKey(), entry.getValue() };
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame(title);
                // Closing disposes only this window and does not exit the application.
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                JTable table = new JTable(rows, new Object[] { "Name", "Value" });
                table.setEnabled(false);
                frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
                frame.setSize(520, 260);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
