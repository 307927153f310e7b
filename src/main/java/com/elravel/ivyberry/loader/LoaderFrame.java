/*
 * A fixed-size, non-resizable download window: a black panel holds a white centered label above a
 * progress bar, and the frame is centered on the screen. The constructor builds and packs the
 * layout before positioning, and setProgress and setText update the two widgets afterwards. main
 * applies the Nimbus look and feel when it is installed, then shows a new frame on the event
 * dispatch thread.
 */
package com.elravel.ivyberry.loader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A visual popup frame shown when the loader is displaying it's progress. It
 * is limited in size and is displayed in the middle of the screen.
 */
public class LoaderFrame extends JFrame {

	public LoaderFrame() {
		initComponents();
		// This must follow initComponents, because pack is what gives getWidth and getHeight
		// non-zero values.
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		int width = getWidth(), height = getHeight();
		// The frame is centered after padding its size by 8 and 28; for example, a 1920x1080
		// screen and a 300x100 frame give x = 960 - 154 = 806 and y = 540 - 64 = 476.
		setBounds((int) (size.width / 2.0 - (width + 8) / 2),
							(int) (size.height / 2.0 - (height + 28) / 2), width, height);
	}

	private void initComponents() {
		loadingPanel = new JPanel();
		loadingLabel = new JLabel();
		loadingBar = new JProgressBar();

		// Closing this window ends the whole JVM, not just the frame.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setResizable(false);

		loadingPanel.setBackground(new Color(0, 0, 0));
		loadingPanel.setMinimumSize(new Dimension(0, 0));

		loadingLabel.setForeground(new Color(255, 255, 255));
		loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
		loadingLabel.setText("Downloading update...");

		GroupLayout loadingPanelLayout = new GroupLayout(loadingPanel);
		loadingPanel.setLayout(loadingPanelLayout);
		// The bar and label share one column between container gaps; the bar's preferred width of
		// 275 sets the frame's width after pack.
		loadingPanelLayout.setHorizontalGroup(
		loadingPanelLayout.createParallelGroup(GroupLayout.LEADING)
		.add(loadingPanelLayout.createSequentialGroup()
							  .addContainerGap()
							  .add(loadingPanelLayout.createParallelGroup(GroupLayout.LEADING)
							  .add(loadingBar, GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
							  .add(loadingLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
							  .addContainerGap())
		);
		// Vertically, there is a fixed 20-pixel gap, then the label, a related gap, the bar at its
		// preferred height, and a bottom gap of at least 16.
		loadingPanelLayout.setVerticalGroup(
		loadingPanelLayout.createParallelGroup(GroupLayout.LEADING)
		.add(loadingPanelLayout.createSequentialGroup()
							  .add(20, 20, 20)
							  .add(loadingLabel)
							  .addPreferredGap(LayoutStyle.RELATED)
							  .add(loadingBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							  .addContainerGap(16, Short.MAX_VALUE))
		);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
		layout.createParallelGroup(GroupLayout.LEADING)
		.add(loadingPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		layout.setVerticalGroup(
		layout.createParallelGroup(GroupLayout.LEADING)
		.add(loadingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));

		pack();
	}

	public void main() {
		try {
			// If Nimbus is not installed, the loop ends without a match and the default look and
			// feel remains.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(LoaderFrame.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(LoaderFrame.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(LoaderFrame.class.getName()).log(Level.SEVERE, null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(LoaderFrame.class.getName()).log(Level.SEVERE, null, ex);
		}

		// The look and feel is set first, so the frame built here on the event thread picks it up.
		EventQueue.invokeLater(new Runnable() {

			@Override public void run() {
				new LoaderFrame().setVisible(true);
			}
		});
	}

	/**
	 * JProgressBar's default range is 0 to 100, so the value matches the percentage that
	 * CacheFetcher reports.
	 */
	public void setProgress(int progress) {
		loadingBar.setValue(progress);
	}

	private JProgressBar loadingBar;
	private JLabel loadingLabel;
	private JPanel loadingPanel;

	public void setText(String text) {
		loadingLabel.setText(text);
	}
}
