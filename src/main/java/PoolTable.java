/*
 * Runs the client side of a networked pool game: the panel builds the window (power meter, table
 * canvas, token row, sound switch, help label, option dialog) and turns mouse input into aim, ball
 * placement and pocket choices sent through the connection. Incoming commands are queued by
 * enqueue and drained one at a time by the worker thread in run, which hands them to
 * BoardCanvas.handleMessage; that same thread also runs the countdown and fills the meter while
 * the player charges a shot. A shot is first simulated to the end by ShotSimulator, recording its
 * events and sounds, then replayed in real time against paint calls on a double-buffered canvas
 * that repaints only the areas that changed. State such as the aiming, dragging and simulating
 * flags is shared between the AWT event thread, the worker thread and the ticker callback.
 */
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class PoolTable extends Panel
                          implements MouseListener, MouseMotionListener, Runnable, ActionListener, WindowListener, ActionHost
{

  /**
   * Which timed action cancelMode undoes when the countdown runs out: 1 aiming, 2 placing a ball,
   * 3 choosing a ball and pocket; startCountdown sets it.
   */
  private int mode=0;
  /**
   * Nine shades that run dark, light, dark; drawCue reads indices 2 and 4 to 8, so its outermost
   * polygon is the darkest shade and the centre line the lightest.
   */
  public static final Color[] palette = {
        new Color(16,8,0), new Color(107,57,0),
        new Color(181,115,49), new Color(239,173,115),
        new Color(255,231,214), new Color(239,173,115),
        new Color(181,115,49), new Color(107,57,0),
        new Color(16,8,0) };
  private ShotSimulator physics;


  /**
   * Multiplies how fast the meter fills while charging; applyDifficulty keeps it between 0.5
   * (skill 100) and 1.5 (skill 0).
   */
  private double speedScale=1;

  /**
   * Length of the drawn cue in pixels, measured back from the point near the ball.
   */
  private double cueLength=225;
  /**
   * Energy multiplier taken from the table setup command; computeEnergy and energyToLevel both
   * divide or multiply by it, so they stay inverse to each other.
   */
  private double scale=1;
  /**
   * Energy span of a full meter before scaling: a level of 1 gives about scale*durationMs+50 in
   * computeEnergy.
   */
  private double durationMs=1000;
  /**
   * Milliseconds the meter is held just under full after it first reaches 1; with speedScale 1 and
   * 500 here, the level reaches 1 at 1000 ms and stays at 0.9999 until 1500 ms.
   */
  private double delayThreshold=0;
  // shot energy per pixel of cue pull-back
  private double cueEnergyScale=40;
  /**
   * Ball radius in whole pixels, refreshed from the radius command; used for the crosshair, cue
   * offset and the placement area.
   */
  private int ballRadius=9;


  /**
   * Eight clips in fixed slots: playShot plays 6 or 7 for the cue strike, and recorded collision
   * sounds pick a slot as a base offset of 0, 3 or 5 plus the event type.
   */
  private AudioClip sounds[]=new AudioClip[8];
  /**
   * Playing time of each clip in milliseconds; playSoundsUntil uses it to keep a new sound from
   * cutting into one still playing.
   */
  private int soundLengths[]={6,6,6,44,178,223,19,19};

  /**
   * Milliseconds by which each sound is scheduled ahead of its event, indexed by the base offset
   * (0, 3 or 5) in playShot.
   */
  private int[] soundDelays={3,3,3,22,90,111,0,0};
  /**
   * Seconds; when no sound is left, playSoundsUntil reports idleTime*1000 ms, and tick ends the
   * replay once a delay reaches idleTime*999 ms (3,600,000 against 3,596,400).
   */
  private static int idleTime=3600;
  /**
   * Number of partial screen copies during a replay before one full copy; currentTime raises it to
   * 500 when the clock ticks in 50 to 60 ms steps.
   */
  private static int repaintInterval=50;

  public static double parseDouble(String s) {
    return ShotSimulator.parseDouble(s);
  }

  private Cursor defaultCursor=Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  private Cursor aimCursor=Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
  private Random random=new Random();

  private HostFrame hostFrame;
  private Frame frame;
  private GameApplet connection;
  public BoardCanvas canvas;
  private Meter meter;
  private TokenRow tokenRow;
  private ProbabilityBarPanel hintPanel;
  private Frame dialogFrame;
  private Button dialogButton;
  private Component actionLabel;
  private Checkbox soundBox;

  /**
   * Address opened by the help label; set by the help-address command, null until then.
   */
  private String helpAddress=null;
  /**
   * Lines of text drawn centred over the table; any mouse press, release, drag or move past the
   * deadline clears them.
   */
  private Vector highlights=null;
  /**
   * When true, the highlight lines stay until the deadline even through presses and drags; when
   * false, those clear them at once and only mouse moves wait for the deadline.
   */
  private boolean highlightsExpire=false;
  /**
   * One Object[5] per entry: name, two raw tokens, difficulty kept as a string, and an array of
   * options, each [title, description, int[5], token].
   */
  private Vector entries=new Vector();
  /**
   * Entry whose options fill the option dialog; -1 until the setup command sets it.
   */
  private int currentGroup=-1;
  private int lastSelected=-1;

  /**
   * Blocks updateDrag from starting a second preview while one is being computed.
   */
  private boolean dragReady=true;
  /**
   * Volatile because the ticker thread reads it to decide whether to pace itself by the next
   * sound.
   */
  private volatile boolean replaying=false;
  private boolean busy=false, simulating=false;
  private boolean countingDown=false, dragging=false, aiming=false;
  private boolean placingBall=false, choosingPocket=false;

  /**
   * Area a placed ball's centre is clamped into, already shrunk by the radius on every side.
   */
  private Rectangle allowedArea;

  /**
   * Index of the ball being placed while placingBall is set.
   */
  private int activeIndex;
  private int mouseX=-1, mouseY=-1;
  private boolean mouseDown=false;
  /**
   * Aim point fixed by releasing the left button; hasAnchor says whether it holds a usable point.
   */
  private int anchorX=-1, anchorY=-1;
  /**
   * Random jitter of up to 0.49 pixel each way added to the aim, drawn anew for each aiming turn.
   */
  private double offsetX=0, offsetY=0;
  private boolean hasAnchor=false;
  /**
   * playerIndex is the cue ball for this turn; selectedRow and selectedCol hold the chosen ball
   * and pocket indices, -1 for none.
   */
  private int playerIndex=0, selectedRow=-1, selectedCol=-1;
  /**
   * Countdown time left in milliseconds, lowered by run; deadline is when the highlight lines may
   * be cleared.
   */
  private int timeLeftMs=0;
  private long deadline=-1;

  public Thread worker;

  /**
   * Time the meter started filling; -1 makes run take the current time on its next pass.
   */
  private long lastTick;
  /**
   * Last time the countdown was updated; Long.MAX_VALUE makes the first pass only record the time.
   */
  private long timerBase;

  /**
   * Any non-zero value ends the run loop and the ticker; each decrements it once when it stops, so
   * a value of 2 stops both.
   */
  public volatile int stopRequests=0;

  /**
   * Flat queue of pairs: a command name followed by its tokenizer.
   */
  private Vector pendingCommands=new Vector(5);

  private String currentName = "";
  private String extraTitle = null;
  /**
   * Two path buffers: a preview is built in the spare one and then swapped in, so paint only ever
   * draws a finished path.
   */
  private Vector drawnPath=new Vector(), spareDrawnPath=new Vector();

  /**
   * Times of the last help open, hint action and option request, used to ignore repeats within 2 s
   * or 1 s.
   */
  private long lastHelpOpened=-1, lastActionSent=-1, lastRequestSent=-1;

  /**
   * Natural log of 2.3, the base of the meter curve in computeEnergy, so energyToLevel can invert
   * it.
   */
  private static final double LOG_BASE=Math.log(2.30);

  private Panel buttonRow;

  /**
   * enqueue always adds two elements, so more than one element means at least one whole pair is
   * waiting.
   */
  private final synchronized boolean hasPendingCommands() {
    return pendingCommands.size()>1;
  }

  /**
   * Synchronized so a name and its tokenizer are added together and dequeueCommand never sees half
   * a pair.
   */
  public synchronized void enqueue(String cmd, StringTokenizer data) {
    pendingCommands.addElement(cmd);
    pendingCommands.addElement(data);
  }

  /**
   * Removes the head pair and returns it as {name, tokenizer}; callers check hasPendingCommands
   * first, since an empty queue would throw.
   */
  private final synchronized Object[] dequeueCommand() {
    Object[] message=new Object[2];
    message[0]=pendingCommands.elementAt(0);
    message[1]=pendingCommands.elementAt(1);
    pendingCommands.removeElementAt(0);
    pendingCommands.removeElementAt(0);
    return message;
  }

  /**
   * Worker loop: while a countdown runs it only ticks the clock and queued commands wait;
   * otherwise it handles one queued command per pass. While the player charges a shot it also
   * updates the meter every 5 ms; otherwise it sleeps 30 ms.
   */
  public void run() {
    while (stopRequests==0) {
      try {
        if (countingDown) {
          if (timeLeftMs>0) {
            long t=now();
            int prevTime=timeLeftMs;
            // Subtracts only real elapsed time; the Long.MAX_VALUE base from startCountdown makes
            // the first pass change nothing.
            if (t>timerBase)
              timeLeftMs=(int)(timeLeftMs-(t-timerBase));
            timerBase=t;
            // Retitles only when the whole second changes, e.g. 5400 ms going to 4950 ms changes 5
            // to 4.
            if (timeLeftMs/1000!=prevTime/1000) {
              updateTitle(-1);
            }
          } else
            canvas.cancelMode();
        } else if (hasPendingCommands())
          canvas.handleMessage(dequeueCommand());

        // Meter level is seconds since charging began times speedScale; e.g. speedScale 1.5 and
        // 400 ms give 0.6.
        if (dragging) {
          if (lastTick<0) {
            lastTick=now();
          }
          double t=speedScale*(now()-lastTick)/1000d;
          if (t>=1 && (t-1)/speedScale*1000<delayThreshold)
            t=0.9999;
          meter.setLevel(t);
          // The cue is drawn pulled back by the current shot energy divided by energy per pixel.
          setCuePullBack(computeEnergy()/cueEnergyScale);
          // busy makes paint draw the cue even though the player is not aiming.
          busy=true;canvas.repaint();
          try {
            Thread.sleep(5);
          } catch (Exception e) {}
        } else {
          try {
            Thread.sleep(30);
          } catch (Exception e) {}
        }
      } catch (Exception e) {
        // Any error is logged and the loop goes on, so one bad command does not stop the worker.
        GameHost.log(StringTable.get(19901)+e);
      }
    }
    // Acknowledges the stop request by taking one off the counter.
    stopRequests--;
  }

  final void stopTimer() {
    countingDown=false;
  }


  public String getEntryName(int in) {
		return ((Object[])entries.elementAt(in))[0].toString();
	}

  /**
   * Number of options of an entry, or 0 when the index is past the end.
   */
  public int getEntryCount(int in) {
    return in<entries.size()?((Object[])((Object[])entries.elementAt(in))[4]).length:0;
  }

  /**
   * Stored as a string because the entry-select branch of handleMessage parses slot 3 back with
   * Integer.parseInt.
   */
  public void setEntryLabel(int in, int levelOfDifficulty) {
    ((Object[])entries.elementAt(in))[3]=levelOfDifficulty+"";
  }

  /**
   * Reads level and skill back from the panel after filling it and derives the meter timing. Level
   * 0 gives 800 ms, 30 gives 1550, 60 gives 2300 from both formulas, and 100 gives 4600.
   */
  public void applyDifficulty(ProbabilityBarPanel handicappingPanel, int in, int handicap) {
    fillHintPanel(handicappingPanel, in, handicap);
    double level=handicappingPanel.getValue(0), skill=handicappingPanel.getValue(1);

    meter.setLevel(0);
    if (level<60) {
      durationMs=(level*2300+(60-level)*800)/60;
    } else {
      durationMs=((100-level)*2300+(level-60)*4600)/40;
    }

    // Target band on the meter: skill 100 gives 0 to 1, skill 60 gives 0.1 to 0.7, skill 0 narrows
    // it to 0.25 to 0.25.
    double tapRange=0.25;
    double targetA=(100-skill)*tapRange/100;
    double targetB=(100-skill)*tapRange+skill;
    targetB/=100;
    if (targetA<0) targetA=0;
    meter.setRange(targetA, targetB);

    // Fill speed runs from 1.5 at skill 0 down to 0.5 at skill 100; the hold time at full is 2000
    // ms from skill 70, 500 ms from 40 and none below.
    speedScale=(skill*0.5+(100-skill)*1.5)/100;
    delayThreshold=0;
    if (skill>=70) delayThreshold=2000;
    else if (skill>=40) delayThreshold=500;
    else delayThreshold=0;
  }

  /**
   * Looks up option handicap of entry in and shows its title (prefixed with the entry name),
   * description, five values and last token on the panel.
   */
  public void fillHintPanel(ProbabilityBarPanel handicappingPanel, int in, int handicap) {
		Object[] paneldata=(Object[])(((Object[])(entries.elementAt(in)))[4]);
    Object[] array=(Object[])(paneldata[handicap]);
    String title=(String)array[0];
    String description=(String)(array[1]);
    int[] values=(int[])(array[2]);
    String leadName=getEntryName(in);

    handicappingPanel.setData(leadName+StringTable.get(19898)+title, description, values, in, handicap, array[3].toString());
  }


  /**
   * A negative argument keeps the current name; during a countdown the time is appended as minutes
   * and seconds, rounded up by adding 999 ms, so 4001 ms shows 0 minutes 5 seconds with a padded
   * second.
   */
  private final void updateTitle(int in) {
    String prefix="";
    if (in>=0) currentName=getEntryName(in);
    if (countingDown) {
      int ms=timeLeftMs+999;
      int min=ms/60000;
      int sec=(ms-min*60000)/1000;
      prefix=StringTable.get(18314)+min+StringTable.get(1966)+(sec<10?StringTable.get(7945):"")+sec+StringTable.get(2058);
    }
    if (frame!=null) frame.setTitle((hostFrame!=null?hostFrame.texts.get(82):"")+currentName+(extraTitle!=null?(StringTable.get(19894)+extraTitle+StringTable.get(2299)):"")+prefix);
  }

  /**
   * Clears highlights as the mouse presses do, then, while aiming with the left button held,
   * follows the mouse and rebuilds the path preview.
   */
  public void mouseDragged(MouseEvent evt) {
    if (highlights!=null && (!highlightsExpire || now()>deadline))
    {
      highlights=null;
      canvas.repaint();
    }
    if (aiming && mouseDown)
    {
      mouseX=evt.getX();
      mouseY=evt.getY();
      hasAnchor=false;
      updateDrag();
    }
  }

  /**
   * Unlike presses, moves clear highlights only after the deadline; placement follows the mouse
   * and pocket choice tracks the item under it.
   */
  public void mouseMoved(MouseEvent evt) {
    if (highlights!=null && now()>deadline)
    {
      highlights=null;
      canvas.repaint();
    }
    mouseX=evt.getX();
    mouseY=evt.getY();
    if (placingBall) {
      canvas.placeBallAt(mouseX, mouseY);
    } else if (choosingPocket) {
      canvas.hoverAt(mouseX, mouseY);
    }
  }

  /**
   * Computes the preview from the jittered mouse point into the spare buffer and then swaps
   * buffers, skipped while a shot is being simulated or a preview is still being built.
   */
  private final void updateDrag()
  {
    if (aiming && mouseDown && dragReady && !simulating) {
      dragReady=false;
      startShot(playerIndex, mouseX+offsetX, mouseY+offsetY, spareDrawnPath);

      // swap the preview path buffers
      Vector sw=drawnPath;
      drawnPath=spareDrawnPath;
      spareDrawnPath=sw;

      canvas.repaint();
      dragReady=true;
    }
  }


  public void windowActivated(WindowEvent e) {}
  public void windowClosed(WindowEvent e) {}
  /**
   * Only the option dialog is closed here; clearing the field lets the dialog button build a new
   * one.
   */
  public void windowClosing(WindowEvent e) {
    if (e.getWindow()==dialogFrame) {
      dialogFrame.dispose();
      dialogFrame=null;
		}
  }
  public void windowDeactivated(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  public void windowOpened(WindowEvent e) {}

  /**
   * Handles the help label, the dialog button and hint bar actions. Repeats are ignored within 2 s
   * for help and 1 s for messages.
   */
  public void actionPerformed(ActionEvent evt) {
		String reply=evt.getActionCommand();
		long time=now();

    if (evt.getSource()==actionLabel) {
      if (helpAddress!=null && time-lastHelpOpened>=2000) {
				connection.openDocument(helpAddress);
				lastHelpOpened=time;
			}
		} else if (evt.getSource()==dialogButton) {

			// One hint bar per option of the current entry, two per row; pressing the button again
			// while the dialog is open just focuses it.
			if (dialogFrame == null) {
			  dialogFrame = new Frame(hostFrame!=null?hostFrame.texts.get(83):StringTable.get(13154));
			  dialogFrame.addWindowListener(this);
			  dialogFrame.setLayout(new GridLayout(0,2,0,0));
	      dialogFrame.setBackground(ProbabilityBarPanel.creamColor);
	      dialogFrame.setResizable(false);

				int count=getEntryCount(currentGroup);
				for (int i=0;i<count;i++) {
		      ProbabilityBarPanel bar = new ProbabilityBarPanel(300, 50, null, connection.host);
		      bar.setActionListener(this);
		      dialogFrame.add(bar);
		      fillHintPanel(bar, currentGroup, i);
				}
				dialogFrame.pack();
	      dialogFrame.show();
			} else {
			  dialogFrame.requestFocus();
			}
    } else if (evt.getID()>=42) {
			if (evt.getSource()==hintPanel) {
				if (time-lastActionSent>1000) {
				  connection.sendMessage(StringTable.get(19888)+reply);
		      lastActionSent=time;
				}
			} else {
				if (time-lastRequestSent>1000) {
				  connection.sendMessage(StringTable.get(19891)+(evt.getID()-42));
		      lastRequestSent=time;
					if (dialogFrame!=null) dialogFrame.dispose();
					dialogFrame=null;
				}
			}
    }
  }

  /**
   * Maps the meter level exponentially onto 0..1, e.g. level 0.5 gives (2.3^0.5-1)/1.3 ≈ 0.397;
   * with scale 1 and 2300 ms that is about 913 plus up to 1 of noise plus 50, so roughly 964.
   */
  private final double computeEnergy() {
    double v=(Math.pow(2.3, meter.getLevel())-1)/(2.3-1);
    return scale*(v*durationMs+Math.random())+50;
  }

  /**
   * Inverse of computeEnergy without its noise: 964 with scale 1 and 2300 ms gives v ≈ 0.397 and
   * level ≈ 0.5; energy below 50 gives level 0.
   */
  private final double energyToLevel(double energy) {
    double v=(energy-50)/scale/durationMs;
    if (v<0) v=0;
    return Math.log(v*(2.3-1)+1)/LOG_BASE;
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseClicked(MouseEvent e) {
  }

  /**
   * Right or middle release while charging fires the shot if an aim point exists; left release
   * fixes the aim point at the mouse.
   */
  public void mouseReleased(MouseEvent evt) {
    if (hostFrame!=null) hostFrame.setMousePressed(false);
    int mods=evt.getModifiers();
    if (highlights!=null && (!highlightsExpire || now()>deadline))
    {
      highlights=null;
      canvas.repaint();
    }
    if (aiming) {
      if ((mods&(InputEvent.BUTTON2_MASK|InputEvent.BUTTON3_MASK))!=0) {
        if (dragging) {
          dragging=false;
          if (hasAnchor) {
            stopTimer();
            // The aim vector runs from the cue ball's pixel position to the jittered anchor.
            int[] p=getBalls()[playerIndex].getPosition().toIntArray();
            double velocity=computeEnergy();
            double a=meter.getPeak();

            double x=anchorX+offsetX-p[0], y=anchorY+offsetY-p[1];
            double x0=x,y0=y,v0=velocity;
            // A meter at 0.99 or more is always a miscue; below that the meter peak is the chance
            // of one.
            boolean miss=meter.getLevel()>=0.99;

            // a miscue deflects the shot and randomizes its strength
            if (miss || a>0 && Math.random()<=a) {
              miss=true;
              meter.flash();
              // asin only covers -90 to 90 degrees, so the sign of x is put back; the angle is
              // spread by a Gaussian with a deviation of 12 degrees times the peak, and speed is
              // cut to between 1-a and 1 of its value.
              double phi=Math.asin(y/Math.sqrt(x*x+y*y))+random.nextGaussian()*12*a*Math.PI/180;
              x=Math.cos(phi)*(x<0?-1:1);
              y=Math.sin(phi);
              velocity*=Math.random()*a+1-a;
            }

            // Player, energy and unit or raw direction, joined with the field separator.
            String data=playerIndex+StringTable.get(18666)+velocity+StringTable.get(18666)+x+StringTable.get(18666)+y;
		        aiming=false;

            // A miscue also sends the intended energy and direction after the altered ones.
            if (!miss)
              connection.sendMessage(StringTable.get(19883)+data);
            else
            {
              connection.sendMessage(StringTable.get(19883)+data+StringTable.get(18666)+v0+StringTable.get(18666)+x0+StringTable.get(18666)+y0);
            }
            // Queues the same shot locally, in the field order the shot branch of handleMessage
            // reads: player, power, aim x, aim y, report token, miscue token, loss factor.
            enqueue(StringTable.get(18595),new StringTokenizer(data+StringTable.get(18666)+StringTable.get(10458)+StringTable.get(18666)+(miss?StringTable.get(18597):StringTable.get(19886))+StringTable.get(18666)+getLossFactor(), StringTable.get(18666)));

            hasAnchor=false;
            canvas.setCursor(defaultCursor);
          }
        }
      } else if ((mods&InputEvent.BUTTON1_MASK)!=0 && mouseDown) {
        anchorX=mouseX;anchorY=mouseY;
        int[] p=getBalls()[playerIndex].getPosition().toIntArray();
        // A release exactly on the ball's pixel gives a zero direction, so no anchor is set.
        if (anchorX!=p[0] || anchorY!=p[1])
          hasAnchor=true;
        mouseDown=false;
      }
    }
  }

  /**
   * Right or middle press starts charging only when an aim point is fixed and the left button is
   * up; left press starts path previews. A click confirms a placement once placeBallAt found a
   * spot, and in pocket choice selects the item under the cursor.
   */
  public void mousePressed(MouseEvent evt) {
    if (hostFrame!=null) hostFrame.setMousePressed(true);
    int mods=evt.getModifiers();
    mouseX=evt.getX();
    mouseY=evt.getY();

    if (highlights!=null && (!highlightsExpire || now()>deadline))
    {
      highlights=null;
      canvas.repaint();
    }
    // Taken after the first clear, so the repaint at the end covers clears made by the branches
    // below.
    boolean wasHighlights=(highlights!=null);
    if (aiming) {
      if ((mods&(InputEvent.BUTTON2_MASK|InputEvent.BUTTON3_MASK))!=0) {
        highlights=null;
        if (!mouseDown && hasAnchor) {
          meter.setLevel(0);
          dragging=true;
        }
      } else if ((mods&InputEvent.BUTTON1_MASK)!=0 && !dragging) {
        mouseDown=true;
        hasAnchor=false;
        updateDrag();
      }
    } else if (placingBall) {
      highlights=null;
      if (getBalls()[activeIndex].isVisible()) {
        stopTimer();
        placingBall=false;
        double[] pos=getBalls()[activeIndex].getPosition().toArray();
        connection.sendMessage(StringTable.get(19217)+activeIndex+StringTable.get(18666)+pos[0]+StringTable.get(18666)+pos[1]);
        canvas.setCursor(defaultCursor);
      }
    } else if (choosingPocket) {
      canvas.hoverAt(mouseX, mouseY);
      canvas.toggleSelection();
      // Sends only once both a ball and a pocket are selected; until then clicks just toggle
      // selections.
      if (selectedRow>-1 && selectedCol>-1) {
        highlights=null;
        stopTimer();
        choosingPocket=false;
        connection.sendMessage(StringTable.get(19880)+selectedRow+StringTable.get(18666)+selectedCol);
      }
    }
    if (wasHighlights && highlights==null) {
      canvas.repaint();
    }
  }



  /**
   * Builds the window with the meter above, table in the centre and token row below the canvas,
   * with controls under it, either in a new frame or in the host frame when one is given.
   */
  public PoolTable(GameApplet connection, HostFrame parent, int w, int h) {
    super(new BorderLayout());
    physics = new ShotSimulator();
    this.connection=connection;
    setBackground(null);
    // The worker starts before the widgets exist; its loop touches them only once a countdown, a
    // command or a charge is active.
    worker=new Thread(this);
    worker.start();

    GameHost host=connection.host;
    sounds[5]=host.loadSound(StringTable.get(19765));
    sounds[6]=host.loadSound(StringTable.get(19772));
    sounds[7]=host.loadSound(StringTable.get(19780));
    sounds[3]=host.loadSound(StringTable.get(19788));
    sounds[4]=host.loadSound(StringTable.get(19796));
    sounds[0]=host.loadSound(StringTable.get(19804));
    sounds[1]=host.loadSound(StringTable.get(19812));
    sounds[2]=host.loadSound(StringTable.get(19820));

    Font font=Strings.fontByIndex(0,0,12);
    Color cream=ProbabilityBarPanel.creamColor;

    Panel panel0=new Panel(new BorderLayout());
    Panel panel1=new Panel(new BorderLayout());
    Panel panel1a=new Panel(new FlowLayout(FlowLayout.LEFT,5,4));
    Panel panel2=new Panel(new BorderLayout());
    buttonRow=new Panel(new FlowLayout(FlowLayout.RIGHT,4,4));
    panel1.setBackground(cream);

    // physics reports ball events to the token row and draws through the canvas set a few lines
    // below.
    meter=new Meter(connection, 16, 50);
    tokenRow=new TokenRow(connection,21, 50, 9.5);

    physics.setListener(tokenRow);

    hintPanel=new ProbabilityBarPanel(150, 50, connection.loadImage(StringTable.get(19828)), connection.host);

    dialogFrame=null;
    soundBox=new Checkbox("",true);
    soundBox.setFont(font);

    Strings soundIcon=new Strings(connection.host, 1, 1, true, true, false);
    soundIcon.setImageSize(25, 23);
    soundIcon.setFill(cream);
    soundIcon.setImage(connection.loadImage(StringTable.get(19852)), 0);

    ActionLabel label=ActionLabel.create(StringTable.get(19875));
    actionLabel=label;
    label.setActionListener(this);
    label.setFont(Strings.font(true,false,12));

		dialogButton=new Button(parent!=null?parent.texts.get(85):StringTable.get(13154));
    dialogButton.setFont(font);
    dialogButton.setBackground(cream);
    dialogButton.setForeground(Color.black);


    canvas=new BoardCanvas(w, h);
    physics.setView(canvas);
    updateTitle(-1);
    // Standalone mode opens its own frame; otherwise the host frame is reused and recentred for
    // the larger window.
    if (parent==null) {
      frame = new Frame(StringTable.get(13171));
    } else {
      frame = parent;
      hostFrame=parent;
      hostFrame.setEmbedded(true);
      parent.views[0].resizeTo(140,80);
      panel0.add(StringTable.get(2032),parent.getControlPanel());
      // the frame position is packed as x in the low and y in the high 16 bits
      int x=parent.packedLocation&0xffff;
      int y=(parent.packedLocation>>16)&0xffff;
      int safeBorder=15;

      // Shifts the stored point left by half the width plus 15 and up by half of height plus 170,
      // clamped at 0; e.g. x 600 with width 600 becomes 285.
      x=x-(w/2+safeBorder);
      y=y-(h+170)/2;
      if (x<0) x=0;
      if (y<0) y=0;
      parent.packedLocation=x+(y<<16);
      parent.move(x, y);

    }
    frame.setBackground(null);
    frame.setResizable(false);

    frame.add(StringTable.get(2050), this);
    frame.add(StringTable.get(2032), panel0);

    add(StringTable.get(2027),meter);
    add(StringTable.get(2032),canvas);
    add(StringTable.get(2039),tokenRow);

    Panel cdPanel=new Panel(new BorderLayout());
    panel0.add(StringTable.get(2039),cdPanel);
    if (parent!=null) {
    // Moves the host's score area, two containers up from its score component, into this window.
    Container counterPanel=parent.getScoreComponent().getParent().getParent();
    cdPanel.add(StringTable.get(2032),counterPanel);
    }
    cdPanel.add(StringTable.get(2044),panel1);
      panel1.add(StringTable.get(2027),panel1a);
      panel1.add(StringTable.get(2039),buttonRow);
      panel1a.add(panel2);
      panel2.add(StringTable.get(2032),soundBox);
      panel2.add(StringTable.get(2039),soundIcon);

    buttonRow.add(actionLabel);

    hintPanel.setActionListener(this);
    dialogButton.addActionListener(this);

    // Both the table and the meter feed mouse input to this panel, so charging can be finished
    // over either.
    canvas.addMouseMotionListener(this);
    canvas.addMouseListener(this);
    meter.addMouseMotionListener(this);
    meter.addMouseListener(this);
    meter.setLevel(0);

    frame.pack();
    frame.show();
  }

  /**
   * Direction comes from physics.aimAt, and speed and spin from the hint panel values; the path is
   * written into the given vector.
   */
  public void startShot(int ballIndex, double worldX, double worldY, Vector path) {
			Vector2 aim=physics.aimAt(ballIndex, worldX, worldY);
			double speed=estimateSpeed(hintPanel);
			double spin=estimateSpin(hintPanel);

      canvas.computeShotPath(ballIndex, speed, spin, aim, path);
  }


  /**
   * Paints straight away without clearing the background first, so frames do not flicker.
   */
  @Override
  public void update(Graphics g) {

    super.paint(g);

  }

  // draws the image upside down, row by row
  public static void drawUpsideDown(Graphics g, Image img, int destX, int destY, int w, int h, int boundsWidth, int boundsHeight) {
    // Destination row i shows source row h-i-1; the clip is limited to the given bounds and
    // restored afterwards.
    Rectangle old=g.getClipRect();
    g.setClip(new Rectangle(0,0,boundsWidth,boundsHeight));

    for (int i=0;i<h;i++)
      g.drawImage(img, destX, destY+i, destX+w,destY+i+1, 0, h-i-1, w, h-i, null);

    g.setClip(old);
  }

  private final double estimateSpeed(ValueSource source) {
    return physics.estimateSpeed(source);
  }

  private final double estimateSpin(ValueSource source) {
    return physics.estimateSpin(source);
  }

  /**
   * Clock tick size measured on first use; lastTime is the smoothed time returned and frameRate
   * the running average of paints per clock tick.
   */
  private long clockResolution=-1;
  private volatile long lastTime=-1;
  private volatile int frameCount=0;
  private double frameRate=1;

  private final long now() {
    return currentTime(false);
  }

  // smooths the system clock when its resolution is coarse
  private final long currentTime(boolean paintEvent) {
    long utc=System.currentTimeMillis();
    // Spins until the system clock changes to find its tick size; a 50 to 60 ms tick is treated as
    // 50 and full repaints become rarer.
    if (clockResolution<0) {
      long utc2;
      while (utc==(utc2=System.currentTimeMillis())) {
        try {
          Thread.yield();
        } catch (Exception e) {}
      }
      clockResolution=(utc2-utc);
      if (clockResolution>=50 && clockResolution<=60) {
        clockResolution=50;
        repaintInterval=500;
      }
    }
    // When the clock has moved, the paint count of the last tick feeds a 20:1 average, e.g. rate 5
    // and 8 paints give 5.14.
    if (utc>lastTime) {
      if (frameCount>1)
        frameRate=(frameRate*20+frameCount)/21;
      frameCount=0;
      lastTime=utc;
    } else {
      long future;
      // Between ticks each paint moves time on by tick/frameRate, e.g. 50/5 = 10 ms, but never
      // past one tick beyond the real clock.
      if (paintEvent && utc+clockResolution>(future=(long)(lastTime+clockResolution/frameRate)) && frameCount>0 ) {
        lastTime=future;
      }
    }
    if (paintEvent) frameCount++;
    return lastTime;
  }

  /**
   * Thin delegates so the canvas code reads ball, pocket and event state from the simulator.
   */
  private final Ball[] getBalls() { return physics.getBalls(); }
  private final Cushion[] getCushions() { return physics.getCushions(); }
  private final Ball[] getSavedBalls() { return physics.getSavedBalls(); }
  private final Pocket[] getPockets() { return physics.getPockets(); }
  private final void setPockets(Pocket[] pockets) { physics.setPockets(pockets); }
  private final void setCushions(Cushion[] cushions) { physics.setCushions(cushions); }
  private final void setBalls(Ball[] balls) { physics.setBalls(balls); }
  private final void saveBalls() { physics.saveBalls(); }
  private final void restoreBalls() { physics.restoreBalls(); }
  private final double getRadius() { return physics.getRadius(); }
  private final void setRadius(double r) { physics.setRadius(r); }
  private final void setMode(int mode) { physics.setMode(mode); }
  private final int getMode() { return physics.getMode(); }
  private final void setBallIndex(int index) { physics.setBallIndex(index); }
  private final int getBallIndex() { return physics.getBallIndex(); }
  private final void setTargetIndex(int index) { physics.setTargetIndex(index); }
  private final int getTargetIndex() { return physics.getTargetIndex(); }
  private final void setLossFactor(double e) { physics.setLossFactor(e); }
  private final double getLossFactor() { return physics.getLossFactor(); }

  public void setStartPoint(Vector2 cue) { physics.setStartPoint(cue); }
  public Vector2 getStartPoint() { return physics.getStartPoint(); }
  public void setEndPoint(Vector2 aim) { physics.setEndPoint(aim); }
  public Vector2 getEndPoint() { return physics.getEndPoint(); }
  public void setCuePullBack(double t) { physics.setCuePullBack(t); }
  public double getCuePullBack() { return physics.getCuePullBack(); }

  /**
   * Canvas with two off-screen images: the back one holds the static table and is rebuilt only
   * when redraw is set, the front one gets balls, path, cue and labels each frame before being
   * copied to the screen. It also carries out queued commands and shot playback on the worker
   * thread.
   */
  public class BoardCanvas extends Component implements Repaintable {
    private int width;
    private int height;
    private boolean redraw=true;
    private Image backBuffer;
    private Image cornerBuffer;
    private Image frontBuffer;
    private Graphics backGraphics, frontGraphics, cornerGraphics;

    private Vector images=new Vector();


    public Ticker ticker;

    private Image railTop;
    private Image railSide;
    private Image redMarkerImage;
    private Image hintCorner,hintTop;
    private Image whiteMarkerImage;
    private Image cornerPocket;
    private Image topPocket;
    private Image sightTop;
    private Image sightSide;
    private Image spot;
    private Image felt;
    private Image cover;
    private int topPocketX=0;

    /**
     * The ticker reads the next delay from the long[] it passes; during replay it wakes at the
     * next recorded sound, else every 50 ms, and a stop request ends it.
     */
    public void tick(Object sender, Object delay) {
      if (stopRequests!=0) {
        ticker.stopped=true;
        stopRequests--;
        ((long[])delay)[0]=1;
      } else {
        if (replaying) {
          long delayMs=playSoundsUntil((now()-replayStart)/1000.0);
          if (delayMs>=idleTime*999) {
            replaying=false;soundEnd=-1;
            ((long[])delay)[0]=50;
          } else {
            ((long[])delay)[0]=delayMs;
          }
        } else {
          ((long[])delay)[0]=50;
		    }
      }
    }

    /**
     * Default ball colours, repeating every eight balls.
     */
    private Color[] colors = {
        Color.white,
				Color.blue,
				Color.red,
        Color.green,
        Color.gray,
				Color.magenta,
        Color.yellow,
        Color.black
		};

    /**
     * painting and repaintPending fold repaints asked for during paint into one repaint after it;
     * ready tells playShot's cue animation a frame has been shown.
     */
    private volatile boolean painting=false, repaintPending=false, ready=false;
    /**
     * Partial screen copies left before the next full copy during a replay.
     */
    private int repaintCountdown=repaintInterval;
    /**
     * Per ball: last drawn x, y and size, whether it moved, and its accumulated screen rectangle.
     */
    private int[][] ballBounds=null;
    private boolean[] ballMoved=null;
    private Rectangle[] ballRects=null;

    /**
     * Cue rectangle of the last frame and of this frame; the last one is restored from the back
     * image before drawing again.
     */
    private Rectangle prevDirty=null;
    private Rectangle dirty=null;

    private boolean hasPath=false;
    private Font titleFont, labelFont;
    private FontMetrics metrics;
    private int lineHeight, labelWidth;
    /**
     * shotEvents holds one double[4] per simulated step followed by the ball snapshots collected
     * for it; soundEvents holds (Double time, Integer clip) pairs.
     */
    private Vector shotEvents=new Vector();
    private Vector soundEvents=new Vector();

    private int eventIndex=0;
    /**
     * Set while the simulator moves the live balls, so paint draws the saved copies instead.
     */
    private boolean inPhysics=false;
    /**
     * Replay time in seconds when the current clip ends, -1 when none is playing.
     */
    private double soundEnd=-1;
    private AudioClip currentClip=null;
    /**
     * Seconds into the current replay step, passed to each ball's drawAtTime.
     */
    private double elapsed;

    /**
     * Total seconds of replay steps started so far; pollStep compares real play time against it.
     */
    private volatile double timeOffset;
    private long startTime=0;
    private long replayStart=0;
    /**
     * Handshake between pauseFor on the worker and paint: each paint calls pollStep, which sets
     * stepDone once real time has caught up.
     */
    private volatile boolean stepDone=false;
    private int frameStep=0;
    private boolean pendingStep=false;
    private boolean needCheck=false;
    /**
     * selection is the item under the cursor; previousSelection is the one toggled last, so its
     * marker can be cleared.
     */
    private Object previousSelection;
    private Object selection;
    /**
     * Last spot where the ball fit; -1 means the next move starts from the mouse itself.
     */
    private double dragX=-1;
    private double dragY=-1;

    public BoardCanvas(int w, int h) {
			super();
      width=w;
      height=h;
      ticker=new Ticker(this, null);
		  titleFont=Strings.fontByIndex(0,0,1);
	    labelFont=Strings.fontByIndex(1,0,14);
	    metrics=Toolkit.getDefaultToolkit().getFontMetrics(titleFont);
	    metrics=Toolkit.getDefaultToolkit().getFontMetrics(labelFont);
	    lineHeight=metrics.getHeight();

      railTop=connection.loadImage(StringTable.get(19431));
      railSide=connection.loadImage(StringTable.get(19451));
      topPocket=connection.loadImage(StringTable.get(19477));
      cornerPocket=connection.loadImage(StringTable.get(19505));

      felt=connection.loadImage(StringTable.get(19532));
      sightTop=connection.loadImage(StringTable.get(19556));
      sightSide=connection.loadImage(StringTable.get(19578));
      spot=connection.loadImage(StringTable.get(19600));
      redMarkerImage=connection.loadImage(StringTable.get(19622));
      hintCorner=connection.loadImage(StringTable.get(19649));
      hintTop=connection.loadImage(StringTable.get(19677));
      whiteMarkerImage=connection.loadImage(StringTable.get(19705));

      // Marker images are handed to Ball through static fields, so all balls share them.
      Ball.redMarkerImage=redMarkerImage;
      Ball.whiteMarkerImage=whiteMarkerImage;
      // Only these images force a board redraw when they finish loading; marker and hint images
      // only trigger a repaint.
      images.addElement(railTop);
      images.addElement(railSide);
      images.addElement(topPocket);
      images.addElement(cornerPocket);
      images.addElement(felt);
      images.addElement(sightTop);
      images.addElement(sightSide);
      images.addElement(spot);
      redraw=true;
    }


    private final void drawImageAt(Graphics g, Image img, int x, int y) {
      g.setClip(0,0,width,height);
      g.drawImage(img, x, y, this);
    }



    private final void drawMirrored(Graphics g, Image img, int destX, int destY, int w, int h) {
      drawMirroredPart(g, img, destX, destY, w, h, 0,0);
    }

    // draws the image mirrored horizontally, column by column
    private final void drawMirroredPart(Graphics g, Image img, int destX, int destY, int w, int h, int offsetX, int offsetY) {
      // Copies one destination column at a time through a one-pixel clip: column i shows source
      // column offsetX+w-1-i, e.g. with w 30 column 0 shows source column 29.
      Rectangle r0=g.getClipRect();
      Rectangle r=new Rectangle(destX, destY, 1, h);
      int i=0;
      for (r.x=destX;r.x<destX+w;r.x++,i++) {
        g.setClip(r);
        g.drawImage(img, r.x-offsetX+i-w+1, destY-offsetY, null);
      }
      g.setClip(r0);
    }


    // copies a pixel range rotated by 180 degrees
    private final void drawRotatedPart(Graphics g, Image img, int x, int y, int w, int h, int startX, int startY, int endX, int endY) {
      g.setClip(null);

      // Each source pixel (x2,y2) is drawn at (x+w-x2-1, y+h-y2-1), e.g. with w 60 source x 47
      // lands at x+12.
      for (int x2=startX;x2<endX;x2++)
        for (int y2=startY;y2<endY;y2++)
          g.drawImage(img, x+w-x2-1, y+h-y2-1, x+w-x2, y+h-y2, x2, y2, x2+1, y2+1, null);
    }

    /**
     * Builds the static table on the back image; with any image missing it fills green and stops,
     * and with sizes still unknown it sets redraw so a later paint tries again.
     */
    private final void drawBoard(Graphics g) {
      Image rt=railTop,rs=railSide,cp=cornerPocket,tp=topPocket,sa=sightTop,sb=sightSide,mp=spot,fe=felt,co=cover;
      if (rt==null || rs==null || fe==null || sb==null || sa==null || mp==null || tp==null || cp==null) {
        GameHost.log(StringTable.get(19411)+rt+StringTable.get(19422)+rs+StringTable.get(19422)+fe+StringTable.get(19422)+sb+StringTable.get(19422)+sa+StringTable.get(19422)+tp+StringTable.get(19422)+cp+StringTable.get(19426));
        g.setColor(new Color(0,132,0));
        g.fillRect(0,0,width,height);
        return;
      }

      g.setColor(new Color(0,132,0));
      g.fillRect(0,0,width,height);

      int feltW=fe.getWidth(null), feltH=fe.getHeight(null);
      int railW=rt.getWidth(null), railH=rt.getHeight(null);
      int sideW=rs.getWidth(null), sideH=rs.getHeight(null);
      int rcw=cp.getWidth(null), rch=cp.getHeight(null);
      int tpw=tp.getWidth(null), tph=tp.getHeight(null);
      int sbw=sb.getWidth(null), sbh=sb.getHeight(null);
      int saw=sa.getWidth(null), sah=sa.getHeight(null);
      int mpw=mp.getWidth(null), mph=mp.getHeight(null);

      if (feltW<=0 || feltH<=0 || railW<=0 || railH<=0 || sideW<=0 || sideH<=0 || rcw<=0 || rch<=0 || tpw<=0 || tph<=0 || mpw<=0 || mph<=0 || sbw<=0 || sbh<=0 || saw<=0 || sah<=0) {
        redraw=true;return;
      }

      long timeStart=now();
      // Felt is stretched inside a 32-pixel border; rails repeat across the top and bottom and
      // down both sides, flipped or mirrored on the far side.
      g.drawImage(fe, 32, 32, width-64, height-64, this);
      GameHost.log(StringTable.get(19220)+(now()-timeStart));

      if (co!=null) {
        int ccw=co.getWidth(null);
        int cch=co.getHeight(null);
        drawImageAt(g, co, (width-ccw)/2, (height-cch)/2);
        GameHost.log(StringTable.get(19234)+(now()-timeStart));
      }

      for (int x=0;x<width;x+=railW)
      {
        drawImageAt(g, rt, x, 0);
        drawUpsideDown(g, rt, x, height-railH, railW, railH, width, height);
      }
      GameHost.log(StringTable.get(19248)+(now()-timeStart));

      for (int y=0;y<height;y+=sideH)
      {
        drawImageAt(g, rs, 0, y);
        drawMirrored(g, rs, width-sideW, y, sideW, sideH);
      }
      GameHost.log(StringTable.get(19273)+(now()-timeStart));

      // Seven top and bottom sights centred at width/2+(k-3)*dx/8 for k 0..6; with width 600 and
      // side rail 40, dx is 520, giving 105 to 495 in steps of 65, and x1 and x2 become 170 and
      // 430.
      int dx=width-2*sideW;
      int cx=(width<<2)-dx*3;
      int x1=-1, x2=-1;
      for (int x=0;x<7;x++)
      {
        drawImageAt(g, sa, (cx-(saw<<2)+4)/8, (railH-sah)/2);
        drawImageAt(g, sa, (cx-(saw<<2)+4)/8, height-railH+(railH-sah)/2);
        if (x==1) x1=(cx+4)/8;
        else if (x==5) x2=(cx+4)/8;
        cx+=dx;
      }
      GameHost.log(StringTable.get(19300)+(now()-timeStart));

      // Three side sights at height/2+(k-1)*dy/4; the middle one gives y1, the row of the two
      // spots.
      int dy=height-2*railH;
      int cy=(height<<1)-dy;
      int y1=-1;
      for (int y=0;y<3;y++)
      {
        drawImageAt(g, sb, (sideW-sbw)/2, (cy-(sbh<<1)+2)/4);
        drawImageAt(g, sb, width-sideW+(sideW-sbw)/2, (cy-(sbh<<1)+2)/4);
        if (y==1) y1=(cy+2)/4;
        cy+=dy;
      }

      GameHost.log(StringTable.get(19328)+(now()-timeStart));
      drawImageAt(g, mp, x1-mpw/2, y1-mph/2);
      drawImageAt(g, mp, x2-mpw/2, y1-mph/2);


      // Top middle pocket is centred and flipped to the bottom; corner pockets are drawn at top
      // left, mirrored at top right and flipped at bottom left.
      topPocketX=(width-tpw)/2;
      drawImageAt(g,tp, topPocketX,0);
      drawUpsideDown(g, tp, topPocketX, height-tph, tpw, tph, width, height);
      drawImageAt(g, cp,0,0);
      drawMirrored(g, cp, width-rcw, 0, rcw, rch);
      drawUpsideDown(g, cp, 0, height-rch, rcw, rch, width, height);

      try {
        int pocketSize=47;
        GameHost.log(StringTable.get(19352)+rcw+StringTable.get(1645)+rch);

        // The small corner image is made once and reused for mirrored pieces here and in
        // drawPockets.
        if (cornerBuffer==null) {
          cornerBuffer=createImage(pocketSize,pocketSize);
          cornerGraphics=cornerBuffer.getGraphics();
        }

        // the lower right corner is the upper left one mirrored both ways
        Image buffer=cornerBuffer;
        Graphics ig=cornerGraphics;
        drawMirrored(ig, cp, 0, 0, pocketSize, pocketSize);
        drawUpsideDown(g, buffer, width-pocketSize, height-pocketSize, pocketSize, pocketSize, width, height);
        drawMirroredPart(ig, cp, 0, 0, 15, 28, rcw-43, rch-28);
        drawUpsideDown(g, buffer, width-rcw+28, height-rch, 15, 28, width, height);
        drawMirroredPart(ig, cp, 0, 0, 28, 15, rcw-28, rch-43);
        drawUpsideDown(g, buffer, width-rcw, height-rch+28, 28, 15, width, height);

        drawRotatedPart(g, cp, width-rcw, height-rch, rcw, rch, 47, 47, 55, 56);
        drawRotatedPart(g, cp, width-rcw, height-rch, rcw, rch, 18, 47, 32, 61);
        drawRotatedPart(g, cp, width-rcw, height-rch, rcw, rch, 47, 18, 62, 33);
        GameHost.log(StringTable.get(19362)+(now()-timeStart));
      } catch (Exception e) {
        GameHost.log(StringTable.get(19378)+e);
        e.printStackTrace();
      }
    }

    @Override
    public void repaint() {
      // A repaint asked for during paint is only recorded, and paint issues it when it has
      // finished.
      if (painting) {
        repaintPending=true;
      } else {
        super.repaint();
      }
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
      // Partly loaded images keep sending updates unless they failed; a finished one repaints, and
      // redraws the board when it is part of the table or cover.
      if ((infoflags&(ALLBITS|FRAMEBITS))==0) {

        if ((infoflags&(ERROR|ABORT))==0) {
          return true;
        } else
          return false;
      } else {
        if (images.contains(img) || cover==img)
          redraw=true;
        repaint();
        return false;
      }
    }

    @Override
    public void paint(Graphics g) {
      // Recreates both buffers when missing or of the wrong size, sizes the per-ball arrays to the
      // ball count, then composes and copies the frame.
      painting=true;repaintPending=false;
      needCheck=true;
      now();

      if (backBuffer==null || frontBuffer==null
        || frontBuffer.getWidth(null)!=width || frontBuffer.getHeight(null)!=height
          || backBuffer.getWidth(null)!=width || backBuffer.getHeight(null)!=height) {
        backBuffer=null;
        frontBuffer=null;
        backGraphics=null;
        frontGraphics=null;
	      backBuffer=createImage(width, height);
	      backGraphics=backBuffer.getGraphics();
	      frontBuffer=createImage(width, height);
	      frontGraphics=frontBuffer.getGraphics();
	    }

      if (getBalls()!=null) {
		    if (ballBounds==null || ballBounds.length!=getBalls().length) {
	        ballBounds=new int[getBalls().length][3];
	        ballMoved=new boolean[getBalls().length];
			    ballRects=new Rectangle[getBalls().length];
			    for (int i=0;i<getBalls().length;i++)
			      ballRects[i]=new Rectangle();
			  }
      }
      if (redraw) {
        redraw=false;
	      drawBoard(backGraphics);
      }

      double time=elapsed;

      // restore only the areas that were drawn over in the last frame
      if ((simulating && !hasPath && ballBounds!=null) || dragging)
      {
        // During a replay without a path, or while charging, only the last cue rectangle and each
        // ball's last square are restored from the back image; otherwise the whole table is.
        if (prevDirty!=null) {
          int x1=prevDirty.x, y1=prevDirty.y, x2=x1+prevDirty.width, y2=y1+prevDirty.height;
          frontGraphics.drawImage(backBuffer,x1,y1,x2,y2, x1,y1,x2,y2, null);
        }
        for (int i=ballBounds.length-1;i>=0;i--) {
          int spx=ballBounds[i][2];
          int sx=ballBounds[i][0], sy=ballBounds[i][1];
          ballRects[i].x=sx;ballRects[i].y=sy;ballRects[i].width=spx;ballRects[i].height=spx;
          if (spx>0) {
            frontGraphics.drawImage(backBuffer, sx,sy, sx+spx,sy+spx, sx,sy, sx+spx,sy+spx, null);
          }
        }
      } else {
        // When the last frame showed a path, the last ball's rectangle grows to the whole canvas.
        if (hasPath && ballRects!=null) {
          ballRects[ballRects.length-1].add(0,0);
          ballRects[ballRects.length-1].add(width,height);
        }
        frontGraphics.drawImage(backBuffer, 0, 0, null);
      }

      hasPath=drawPath(frontGraphics, drawnPath);

      if (getBalls()!=null) {
        // While physics is running, the saved positions are drawn at time 0 because the live balls
        // are mid-simulation.
        if (inPhysics) {
          for (int i=getBalls().length-1;i>=0;i--) {
          	Ball ball=getSavedBalls()[i];
            ball.drawAtTime(frontGraphics,0);
            if (ballBounds!=null) {
              System.arraycopy(ball.screenBounds, 0, ballBounds[i], 0, 3);
            }
          }
        } else {
          for (int i=getBalls().length-1;i>=0;i--) {
            Ball ball=getBalls()[i];
            ball.drawAtTime(frontGraphics,time);
            if (ballBounds!=null) {
              int spx[]=ball.screenBounds;
              System.arraycopy(spx, 0, ballBounds[i], 0, 3);
              if (ballRects!=null) {
                // A ball counts as moved if it is visible and moving, or if it just vanished (size
                // -1) after having been drawn.
                ballMoved[i]=ball.isVisibleAndMoving() || (!ball.isVisible() && ballRects[i].width>0 && spx[2]==-1);
                ballRects[i].add(spx[0],spx[1]);
                ballRects[i].add(spx[0]+spx[2],spx[1]+spx[2]);
              }
            }
          }
        }
      }

      // The cue is shown while aiming, while the meter runs or charging, and during the first half
      // second after a replay starts.
      if (aiming) {
        drawCrosshair(frontGraphics);
        dirty=drawCue(frontGraphics);
      } else if (busy || dragging || simulating && elapsed+(startTime-replayStart)/1000.0<0.5)
        dirty=drawCue(frontGraphics);

      // Merging the new cue rectangle into the old one makes the partial copy cover both
      // positions.
      if (dirty!=null) {
        if (prevDirty!=null) prevDirty.add(dirty);
        else prevDirty=dirty;
      }

      if (prevDirty!=null || !simulating)
        drawPockets(frontGraphics);

      GameHost.drawLabel(frontGraphics, labelFont, width/2, height/2, labelWidth, lineHeight, 1, 1, highlights, 0);

      // During a replay only the moved balls and the cue area are copied, until the countdown runs
      // out and a full copy is made and the countdown reset.
      if (simulating && ballRects!=null) {
        if (--repaintCountdown>=0) {
		      Rectangle superset=null;
		      for (int i=ballRects.length-1;i>=0;i--) {
						if (ballMoved[i]) {
							if (superset==null)
							  superset=ballRects[i];
							else
		              superset.add(ballRects[i]);
		        }
		      }
		      if (prevDirty!=null) {
		        if (superset==null)
					    superset=prevDirty;
					  else
	            superset.add(prevDirty);
		      }

		      if (superset!=null) {
		        int x1=superset.x, y1=superset.y, x2=x1+superset.width, y2=y1+superset.height;
		        g.drawImage(frontBuffer, x1,y1,x2,y2, x1,y1,x2,y2, null);
		      }
        } else {
		      g.drawImage(frontBuffer, 0,0, null);
		      repaintCountdown=repaintInterval;
		    }
      } else if (dragging) {
        if (prevDirty!=null) {
          int x1=prevDirty.x, y1=prevDirty.y, x2=x1+prevDirty.width, y2=y1+prevDirty.height;
          g.drawImage(frontBuffer,x1,y1,x2,y2, x1,y1,x2,y2, null);
        }
      } else {
        g.drawImage(frontBuffer, 0,0, null);
      }
      // This frame's cue rectangle becomes the area to restore next frame.
      prevDirty=dirty;dirty=null;


      // Advancing the replay here ties ball motion to real painted frames.
      if (!inPhysics) pollStep();

      painting=false;
      if (repaintPending) {
        try {
          Thread.sleep(5);
        } catch (Exception e) {}
        repaint();
      }
      ready=true;
    }

    /**
     * For pockets whose marker type is not 0, draws a hint overlay chosen by which third of the
     * width and which half of the height the pocket is in.
     */
    private final void drawPockets(Graphics frontGraphics) {
	    frontGraphics.setColor(Color.red);
			if (getPockets()!=null) {
			  for (int i=0;i<getPockets().length;i++) {
			    if (getPockets()[i]!=null && !getPockets()[i].hasMarkerType(0)) {
			      int p[]=getPockets()[i].getPosition().toIntArray();
			      if (p[1]<height/2) {
					    if (p[0]<width/3) {
		    	      frontGraphics.drawImage(hintCorner,9,14,null);
					    } else if (p[0]>(width<<1)/3) {
    	          drawMirrored(frontGraphics, hintCorner, width-30-9,14, 30,30);
				      } else
				        frontGraphics.drawImage(hintTop,topPocketX+3,0,null);
				    } else if (p[0]<width/3) {
			        drawUpsideDown(frontGraphics, hintCorner, 9,height-30-14,30,30, width,height);
					  } else if (p[0]>(width<<1)/3) {
					    // The bottom right overlay is flipped into the corner buffer first and
					    // then mirrored, giving both flips.
					    drawUpsideDown(cornerGraphics, hintCorner, 0,0,30,30, 30,30);
    	        drawMirrored(frontGraphics, cornerBuffer, width-30-9,height-30-14, 30,30);
				    } else
			        drawUpsideDown(frontGraphics, hintTop, topPocketX+3,height-32,33,32,width,height);
          }
        }
      }
    }

    /**
     * At the pressed mouse point or the fixed anchor: four dots around the centre and four short
     * ticks one pixel inside the ball radius.
     */
    private final void drawCrosshair(Graphics frontGraphics) {
      if (hasAnchor || mouseDown) {
        frontGraphics.setColor(Color.white);

        int x=anchorX, y=anchorY;
        if (mouseDown) {x=mouseX;y=mouseY;}
        int r=ballRadius-1;
        frontGraphics.drawLine(x-1,y-1,x-1,y-1);
        frontGraphics.drawLine(x+1,y-1,x+1,y-1);
        frontGraphics.drawLine(x-1,y+1,x-1,y+1);
        frontGraphics.drawLine(x+1,y+1,x+1,y+1);

        frontGraphics.drawLine(x-r,y-1,x-r,y+1);
        frontGraphics.drawLine(x+r,y-1,x+r,y+1);

        frontGraphics.drawLine(x-1,y-r,x+1,y-r);
        frontGraphics.drawLine(x-1,y+r,x+1,y+r);

      }
    }

    /**
     * The cue starts radius+4+pull-back pixels behind the start point, 4 pixels wide there and 8
     * at the far end; returns its bounding box grown by one and clipped to the canvas, or null
     * when no cue points are set.
     */
    private final Rectangle drawCue(Graphics frontGraphics) {
      Vector2 dir=getEndPoint();
      Vector2 cue=getStartPoint();
      if (dir!=null && cue!=null) {
			  Vector2 c0=cue.plus(dir.times(-ballRadius-4-getCuePullBack()));
        Vector2 tip=c0.plus(dir.times(-cueLength));
        Vector2 side=dir.perpendicular().setLength(2.0);

        int[] top=c0.plus(side).toIntArray();
		    int[] left=c0.minus(side).toIntArray();
        side.setLength(4.0);
        int[] bottom=tip.minus(side).toIntArray();
        int[] right=tip.plus(side).toIntArray();

  	    int[] xPoints={top[0], left[0], bottom[0], right[0]};
    	  int[] yPoints={top[1], left[1], bottom[1], right[1]};

		    Rectangle r=new Rectangle(xPoints[0],yPoints[0],0,0);
		    for (int i=0;i<xPoints.length;i++)
		      r.add(xPoints[i], yPoints[i]);

        // shade the cue from its edges towards the center line
        float k=8.0F;
        float half=k/2.0F;
        // The polygons step from the full outline (darkest, j=4) down to a line through the middle
        // of the short edges (lightest, j=0).
        frontGraphics.setColor(palette[(int)(half/2.0F+0.5F)]);
        frontGraphics.fillPolygon(xPoints, yPoints, 4);
        for (float j=half;j>=0.0F;j-=0.5F)
        {
          frontGraphics.setColor(palette[(int)(half+j+0.5F)]);

          float k1=half-j;
          float k2=half+j;
          int[] xs={ (int)((top[0]*k1 + left[0]*k2)/k+0.5F), (int)((right[0]*k1 + bottom[0]*k2)/k+0.5F), (int)((left[0]*k1 + top[0]*k2)/k+0.5F), (int)((bottom[0]*k1 + right[0]*k2)/k+0.5F) };
          int[] ys={ (int)((top[1]*k1 + left[1]*k2)/k+0.5F), (int)((right[1]*k1 + bottom[1]*k2)/k+0.5F), (int)((left[1]*k1 + top[1]*k2)/k+0.5F), (int)((bottom[1]*k1 + right[1]*k2)/k+0.5F) };
          frontGraphics.fillPolygon(xs, ys, 4);
          frontGraphics.drawPolygon(xs, ys, 4);
        }

        // A white band fills the first 5 pixels nearest the ball.
        frontGraphics.setColor(Color.white);
        Vector2 tip2=c0.plus(dir.times(-5.0));
        side.setLength(1.7);
        int[] right2=tip2.minus(side).toIntArray();
        int[] left2=tip2.plus(side).toIntArray();
        frontGraphics.fillPolygon(new int[]{ top[0], left[0], right2[0], left2[0] }, new int[]{ top[1], left[1], right2[1], left2[1] }, 4);
        frontGraphics.setColor(Color.darkGray);
        frontGraphics.drawPolygon(xPoints, yPoints, 4);

		    r.width++;r.height++;
		    if (r.x<0) {
		      r.width+=r.x;
		      r.x=0;
		    }
		    if (r.y<0) {
		      r.height+=r.y;
		      r.y=0;
		    }
		    if (r.x+r.width>width) {
		      r.width=width-r.x;
		    }
		    if (r.y+r.height>height) {
		      r.height=height-r.y;
		    }
		    return r;
      }
      return null;
    }

    /**
     * A path holds a start point, then points joined by lines; an Integer draws the current ball
     * at the current point and switches to that ball and the next point. A Color asks for an
     * arrowhead, else the ball is drawn at the end; returns whether anything was drawn.
     */
    private final boolean drawPath(Graphics frontGraphics, Vector path) {
      if (path.size()>1) {
				int playerIndex=PoolTable.this.playerIndex;

        frontGraphics.setColor(Color.white);

				Enumeration e=path.elements();
				double[] previousPoint=null, finalPoint=null, point=(double[])e.nextElement();
				Color color=null;
				while (e.hasMoreElements()) {
					Object o=e.nextElement();
					if (o instanceof Color)
					{
					  color=(Color)o;
					} else if (o instanceof Integer)
					{
					  getBalls()[playerIndex].draw(frontGraphics,point[0],point[1]);
					  playerIndex=((Integer)o).intValue();
					  point=(double[])e.nextElement();
					} else
					{
					  double[] next=(double[])o;
    				frontGraphics.drawLine((int)(point[0]+0.5),(int)(point[1]+0.5),(int)(next[0]+0.5),(int)(next[1]+0.5));
					  previousPoint=point;
					  finalPoint=next;
    				point=next;
				  }
				}

				if (color!=null) {
          if (previousPoint!=null && finalPoint!=null)
          {
            double vx=finalPoint[0]-previousPoint[0], vy=finalPoint[1]-previousPoint[1];
            double  vl2=vx*vx+vy*vy;
            // The arrowhead is drawn only when the last segment is longer than 10 pixels: 10
            // pixels back along it and 3.5 to each side.
            if (vl2>100)
            {
              // arrow head at the end of the path
              double vl=Math.sqrt(vl2);
              double bx=vx/-vl, by=vy/-vl;
              double px=by, py=-bx;
              int[] tipx={(int)(finalPoint[0]+0.5),(int)(finalPoint[0]+bx*10+px*3.5+0.5),(int)(finalPoint[0]+bx*10-px*3.5+0.5)};
              int[] tipy={(int)(finalPoint[1]+0.5),(int)(finalPoint[1]+by*10+py*3.5+0.5),(int)(finalPoint[1]+by*10-py*3.5+0.5)};
              frontGraphics.setColor(Color.white);
              frontGraphics.fillPolygon(tipx, tipy, 3);
              frontGraphics.drawLine(tipx[0], tipy[0], tipx[1], tipy[1]);
              frontGraphics.drawLine(tipx[0], tipy[0], tipx[2], tipy[2]);
            }
          }
        } else
        {
          getBalls()[playerIndex].draw(frontGraphics,point[0],point[1]);
				}
        return true;
      }
      return false;
    }

    @Override
    public Dimension preferredSize() {
      return new Dimension(width, height);
    }

    /**
     * Skipped during paint; otherwise simulates on saved ball states, restores them, and appends
     * white so the path gets an arrowhead when runShot returns true.
     */
    private final void computeShotPath(int index, double speed, double spin, Vector2 aim, Vector path)
    {
      if (!painting)
      {
        saveBalls();
        inPhysics=true;
        if (physics.runShot(index, speed, spin, aim, path, simulating && !inPhysics))
          path.addElement(Color.white);
        restoreBalls();
        inPhysics=false;
      }
    }


    /**
     * Run when the countdown reaches zero: aiming sends a command and drops the cue, placement
     * submits the ball if it is on the table or sends another command, and pocket choice sends its
     * own command.
     */
    final void cancelMode() {
      switch (mode) {
        case 1:
          GameHost.log(StringTable.get(19202));
          connection.sendMessage(StringTable.get(18855));
          setStartPoint(null);setEndPoint(null);dragging=false;aiming=false;break;
        case 2:
          if (getBalls()[activeIndex].isVisible()) {
            double[] pos=getBalls()[activeIndex].getPosition().toArray();
            connection.sendMessage(StringTable.get(19217)+activeIndex+StringTable.get(18666)+pos[0]+StringTable.get(18666)+pos[1]);
          }
          else
		        connection.sendMessage(StringTable.get(18617));
        	placingBall=false;break;
        case 3:
		        connection.sendMessage(StringTable.get(18746));
          choosingPocket=false;break;
        default:
          break;
      }
      stopTimer();
      canvas.setCursor(defaultCursor);
    }

    /**
     * After simulating, checks visible balls for overlaps and centres outside the canvas; on a
     * problem it writes power, aim and the saved positions to the host output.
     */
    private final void validatePositions(Vector2 aim, double power) {
      boolean invalid=false;
      for (int i=0;i<getBalls().length;i++) {
        if (getBalls()[i].isVisible()) {
          for (int j=i+1;j<getBalls().length;j++)
            if (getBalls()[j].isVisible() && getBalls()[i].overlapsWith(getBalls()[j])) {
              invalid=true;
              GameHost.log(StringTable.get(19087)+i+StringTable.get(1645)+j);

            }
          double pos[]=getBalls()[i].getPosition().toArray();
          if (pos[0]<0 || pos[1]<0 || pos[0]>width || pos[1]>height) {
            invalid=true;
            GameHost.log(StringTable.get(19103)+i+StringTable.get(19117)+pos[0]+StringTable.get(5274)+pos[1]);
          }
        }
      }
      if (invalid) {
        StringBuffer data=new StringBuffer(3000);
        data.append(StringTable.get(19122));
        data.append(StringTable.get(19137));
        data.append(power);
        data.append(StringTable.get(19156));
        data.append(aim.toString());
        data.append(StringTable.get(19168));
        for (int i=0;i<getBalls().length;i++) {
          if (getSavedBalls()[i].isVisible()) {
            data.append(' ');
            data.append(i);
            data.append('=');
            data.append(getSavedBalls()[i].getPosition().toString());
          }
        }
        data.append('\n');
        GameHost.log(StringTable.get(19183));
        connection.host.writeOutput(data.toString());
      }
    }

    // bubble sort of (time, value) pairs by time
    private final void sortPairs(Vector pairs) {
      // Bubble sort over pairs with stride 2, swapping only on a strictly later time so equal
      // times keep their order; it repeats until a pass makes no swap.
      int n=pairs.size();
      boolean order=false;
      while (!order) {
        order=true;
        for (int i=0;i<n-2;i+=2) {
          if (((Double)pairs.elementAt(i)).doubleValue()>((Double)pairs.elementAt(i+2)).doubleValue()) {
            order=false;
            Object t=pairs.elementAt(i), d=pairs.elementAt(i+1);
            pairs.setElementAt(pairs.elementAt(i+2),i);
            pairs.setElementAt(pairs.elementAt(i+3),i+1);
            pairs.setElementAt(t,i+2);
            pairs.setElementAt(d,i+3);
          }
        }
      }
    }

		/**
		 * Runs on the worker thread: sets the cue geometry and ball motion, simulates the whole
		 * shot recording steps and sounds, and animates the cue stroke while waiting on paints.
		 * Then it replays the steps in real time and sends the result report.
		 */
		private final void playShot(int ballIndex, double power, Vector2 aim, char report, boolean miscue) {
			simulating=true;

      setStartPoint(getBalls()[ballIndex].getPosition().copy());
      setEndPoint(aim.copy());

      busy=true;

      drawnPath.removeAllElements();
      aim.setLength(power);
      getBalls()[ballIndex].setMotion(power, 0, aim.copy());
      getBalls()[ballIndex].setState(2);

      inPhysics=true;
      saveBalls();

      // simulate the whole shot first, recording its events and sounds
      shotEvents.removeAllElements();
      soundEvents.removeAllElements();
      eventIndex=0;

      long t1=now();
      double time=0;
      int n=0;
      physics.reset();
      while (hasMovingBalls()) {
        double[] event=new double[4];
        event[0]=physics.nextEventTime();
        // The +0.1 lets the later (int) cast get back the exact integer.
        event[1]=getMode()+0.1;
        event[2]=getBallIndex()+0.1;
        event[3]=getTargetIndex()+0.1;

        time+=event[0];
        shotEvents.addElement(event);

        int soundoffset;
        switch (getMode()) {
          case 1: soundoffset=0;break;
          case 2: case 3: soundoffset=3;break;
          case 4: soundoffset=5;break;
          default: soundoffset=-1;break;
        }
        stepBalls(event[0]);

        int type=collectEvents(shotEvents);
        if (soundoffset>=0) {
          // Each sound is scheduled early by its delay plus the clock tick, e.g. a mode 2 event at
          // 1.5 s with a 16 ms tick goes at 1.462 s.
          soundEvents.addElement(new Double(time-(soundDelays[soundoffset]+clockResolution)/1000d));
          soundEvents.addElement(new Integer(soundoffset+type));
        }

        n++;physics.reset();
      }
      physics.reset();
      // Sound times are earlier by different delays per kind, so they can be out of order until
      // sorted.
      sortPairs(soundEvents);
      GameHost.log(StringTable.get(18893)+(now()-t1));
      validatePositions(aim, power);
      restoreBalls();
      inPhysics=false;

      GameHost.log(StringTable.get(18901)+n+StringTable.get(18916)+(soundEvents.size()/2)+StringTable.get(18929));

      Enumeration e=shotEvents.elements();

      setStartPoint(getBalls()[ballIndex].getPosition().copy());
      setEndPoint(aim.copy());

      // animate the cue stroke
      try {
        busy=true;
        double second=1000;
        int delay=30;
        // Pull-back grows from 0 to power/40 pixels in 30 ms steps over about one second, skipped
        // when the cue is already within one step of it.
        double level=power/cueEnergyScale;
        double increment=level/(second/delay);

        // The meter shows the level that would give this power, ignoring computeEnergy's noise.
        double limit=energyToLevel(power);
        ready=false;

        if (getCuePullBack()+1/cueEnergyScale<level) {
          for (double f=0;f<level;f+=increment) {
            setCuePullBack(f);
            meter.setLevel(limit*f/level);
            repaint();
            // Each step waits until paint has shown a frame, so the animation never outruns the
            // screen.
            do
              Thread.sleep(delay);
            while (!ready);
          }
        }
        meter.setLevel(limit);
        if (miscue) meter.flash();

        ready=false;
        int step=10;
        // Forward stroke moves 10*power/1000 pixels per 10 ms; power 800 gives level 20 and steps
        // 20, 12, 4.
        double deltaTime=step*power/1000;
        if (deltaTime>0) {
          for (double f=level;f>=0;f-=deltaTime) {
            setCuePullBack(f);
            repaint();
            do
		            Thread.sleep(step);
		        while (!ready);
		      }
		    }
        setCuePullBack(0);
        busy=false;

      } catch (InterruptedException ie) {}

      if (soundBox.getState() && power>0)
      {
    	  // Strike sound 7 above power 200, else 6, only when sound is on.
    	  int sound=power>200?7:6;
        if (sounds[sound]!=null)
          sounds[sound].play();
      }

      // replay the recorded events in real time
      replayStart=now();
      // Replay walks the recorded steps: sets mode and indices, waits out the step in real time,
      // advances the balls, then loads the recorded ball states that follow the step.
      replaying=true;
      timeOffset=0;
      while (hasMovingBalls()) {
        double[] event=(double[])(e.nextElement());
        time=event[0];

        setMode((int)(event[1]));
        setBallIndex((int)(event[2]));
        setTargetIndex((int)(event[3]));

        pauseFor(time);

        stepBalls(time);
        assignBalls(e);
      }
      setStartPoint(null);setEndPoint(null);

	    // A report token of '-' sends nothing, '1' appends the serialized events, anything else
	    // sends only the command name.
	    if (report!='-') {
			  String data=StringTable.get(18595);
				if (report=='1') {
  			  data=physics.serialize(data,StringTable.get(18666),shotEvents);
		    }
		    connection.sendMessage(data);
		  }

		  clearSelection();
		  simulating=false;

	    meter.reset();
      meter.setLevel(0);

      repaint();
    }

    /**
     * Plays every sound due by time and returns milliseconds until the next one, or idleTime
     * seconds when none are left. A new clip plays only after the last one ended, except slot 5,
     * which stops the playing clip and starts at once.
     */
    private final int playSoundsUntil(double time) {
      double soundtime=idleTime+time;
      if (eventIndex<soundEvents.size())
      {
        soundtime=((Double)soundEvents.elementAt(eventIndex)).doubleValue();
        while (soundtime<=time)
        {
          int index=((Integer)soundEvents.elementAt(++eventIndex)).intValue();
          AudioClip clip=sounds[index];
          if ((index==5 || time>soundEnd) && soundBox.getState()) {
            if (time<=soundEnd && currentClip!=null)
              currentClip.stop();
            soundEnd=time+soundLengths[index]/1000d;
            currentClip=clip;
            if (clip!=null)
              clip.play();
          }
          if (++eventIndex<soundEvents.size())
          {
            soundtime=((Double)soundEvents.elementAt(eventIndex)).doubleValue();
          } else
            soundtime=idleTime+time;
        }
      }
      return (int)((soundtime-time)*1000);
    }


    /**
     * Adds the step length to the total, then waits while paints driven by pollStep show the balls
     * moving, until real time passes the total.
     */
    private final void pauseFor(double time) {
      timeOffset+=time;
      frameStep=0;
      startTime=now();

      stepDone=false;
      pendingStep=true;
      pollStep();
      if (!stepDone) {
        if (!stepDone) {
          try {
            Thread.sleep((int)time*1000);
          } catch (Exception e) {}
        }
        while (!stepDone) {
          try {
            Thread.sleep(1);
          } catch (Exception e) {}
        }
      }
    }

    /**
     * Each call moves elapsed to the seconds since this step began and asks for another frame;
     * once real play time passes timeOffset the step is done.
     */
    private final void pollStep() {
      if (pendingStep) {
        pendingStep=false;
        double playTime=currentTime(needCheck)-replayStart;
        needCheck=false;

        if (playTime<=timeOffset*1000) {
          elapsed=(playTime-(startTime-replayStart))/1000.0;
          frameStep++;
          pendingStep=true;
          repaint();
        } else
        {
          stepDone=true;
        }
      }
    }


    /**
     * After advancing, positions are at the end of the step, so in-step time restarts at 0.
     */
    private final void stepBalls(double time)
    {
      elapsed=0;
      physics.advanceBalls(time);
    }

    // applies the recorded ball states of one event
    private final int assignBalls(Enumeration e) {
	    int count=0;
      switch (getMode()) {
	    	case 1:
		    	getBalls()[getBallIndex()]=((Ball)e.nextElement());
		    	getBalls()[getTargetIndex()]=((Ball)e.nextElement());
	        break;
	      case 2:
	      	getBalls()[getBallIndex()]=((Ball)e.nextElement());
          break;
        case 3:
 		     	getBalls()[getBallIndex()]=((Ball)e.nextElement());
          break;
        case 4:
		    	getBalls()[getBallIndex()].setState(0);
          getBalls()[getBallIndex()].reset();

	    	  if (simulating && !inPhysics)
	      		tokenRow.setBall(getBallIndex(),getBalls()[getBallIndex()]);
          canvas.repaint();
          break;
        case 5:
          getBalls()[getBallIndex()].setState(getTargetIndex());
          break;
        default:break;
	    }

      return count;
    }

    private final int collectEvents(Vector shotEvents) {
      return physics.collectEvent(shotEvents);
    }

    private final boolean hasMovingBalls() {
      return physics.hasMovingBalls();
    }

    /**
     * Sets what cancelMode will undo; run picks up the countdown on its next pass.
     */
    private final void startCountdown(int mode, int seconds) {
      timerBase=Long.MAX_VALUE;
      timeLeftMs=seconds*1000;

      PoolTable.this.mode=mode;
      countingDown=true;
    }

    /**
     * Clears all markers, disables every ball and drops the hovered item.
     */
    private final void clearSelection() {
      if (getBalls()!=null)
	      for (int i=0;i<getBalls().length;i++) {
	        getBalls()[i].setMarkerType(0);
	        getBalls()[i].setEnabled(false);
	      }
      if (getPockets()!=null)
	      for (int i=0;i<getPockets().length;i++)
	        getPockets()[i].setMarkerType(0);
      selection=null;
    }

    /**
     * Clicking the selected item again deselects it (index -1); a new pick gets marker 2 and the
     * previous pick loses its marker.
     */
    public void toggleSelection() {
      if (selection instanceof Ball) {
        if (previousSelection instanceof Ball)
	        ((Ball)previousSelection).setMarkerType(0);

        Ball ball=(Ball)selection;

        for (int i=0;i<getBalls().length;i++) {
          if (getBalls()[i]==ball) {
            if (selectedRow!=i) {
              ball.setMarkerType(2);
      	      selectedRow=i;
            } else
              selectedRow=-1;
          }
        }
      } else if (selection instanceof Pocket) {
        if (previousSelection instanceof Pocket)
	        ((Pocket)previousSelection).setMarkerType(0);

        Pocket pocket=(Pocket)selection;
        for (int i=0;i<getPockets().length;i++) {
          if (getPockets()[i]==pocket) {
            if (selectedCol!=i) {
      	      selectedCol=i;
      	      pocket.setMarkerType(2);
            } else
          	  selectedCol=-1;
          }
        }
      }
      previousSelection=selection;
      repaint();
    }

    /**
     * Picks the nearest visible enabled ball or any pocket; balls are checked first, so a pocket
     * wins only when strictly closer. Hover marker 1 never replaces a selection marker 2.
     */
    public void hoverAt(int x, int y) {
      Object hit=null;
      double d=Double.POSITIVE_INFINITY;

      if (getBalls()!=null)
	      for (int i=0;i<getBalls().length;i++)
	        if (getBalls()[i].isVisible() && getBalls()[i].isEnabled()) {
	          double c=getBalls()[i].lengthFrom(x, y);
	          if (c<d) {
	            hit=getBalls()[i];
	            d=c;
	          }
	        }
      if (getPockets()!=null)
	      for (int i=0;i<getPockets().length;i++) {
	        double c=getPockets()[i].distanceTo(x, y);
	        if (c<d) {
	          hit=getPockets()[i];
	          d=c;
	        }
	      }
      if (hit!=null && hit!=selection)
      {
        if (selection!=null) {
          if (selection instanceof Ball) {
          	if (((Ball)selection).hasMarkerType(1))
		          ((Ball)selection).setMarkerType(0);
          } else
	      	  if (selection instanceof Pocket && ((Pocket)selection).hasMarkerType(1))
		          ((Pocket)selection).setMarkerType(0);
        }
        selection=hit;
        if (selection instanceof Ball) {
	      	if (!((Ball)selection).hasMarkerType(2))
    		    ((Ball)selection).setMarkerType(1);
        } else
	      	if (selection instanceof Pocket && !((Pocket)selection).hasMarkerType(2))
		        ((Pocket)selection).setMarkerType(1);
	      repaint();
      }
    }

    /**
     * Tries points from the mouse back toward the last spot where the ball fit in 5% steps,
     * clamped into the allowed area, and places the ball at the first free one. E.g. mouse
     * (100,100) and last spot (80,100) try (99,100), (98,100) and so on; if none is free the ball
     * stays put.
     */
    public void placeBallAt(int x, int y) {
      if (placingBall) {
        if (dragX<0)
  	    {
  	      dragX=x;dragY=y;
  	    }
  	    // move from the last valid spot towards the mouse until the ball fits
  	    for (double f=0;f<1;f+=0.05)
  	    {
			    double mx=x*(1-f)+f*dragX, my=y*(1-f)+f*dragY;
			    if (allowedArea!=null) {
				    if (mx<allowedArea.x) mx=allowedArea.x;
				    if (mx>allowedArea.x+allowedArea.width-1) mx=allowedArea.x+allowedArea.width-1;
				    if (my<allowedArea.y) my=allowedArea.y;
				    if (my>allowedArea.y+allowedArea.height-1) my=allowedArea.y+allowedArea.height-1;
				  }
				  if (isPlacementClear(activeIndex, mx, my))
				  {
				    dragX=mx;dragY=my;
				    getBalls()[activeIndex].setPosition(Vector2.parse(mx+StringTable.get(17526)+my));
				    getBalls()[activeIndex].setVisible(true);
  	        repaint();return;
          }
        }
      }
    }

    /**
     * False when any other visible ball is within one radius of the point; true when there are no
     * balls.
     */
    public boolean isPlacementClear(int excl, double x, double y)
    {
      if (getBalls()!=null) {
        for (int i=0;i<getBalls().length;i++) {
          if (i!=excl && getBalls()[i].isVisible() && getBalls()[i].isWithinRadius(x, y, getRadius()))
            return false;
        }
        return true;
      }
      return true;
    }


    /**
     * Dispatches one queued command by name and reads its fields in order; errors are logged, and
     * tokens left over are logged one by one.
     */
    public void handleMessage(Object[] message) {
      String name=message[0].toString();
      GameHost.log(StringTable.get(18574)+name);
	  	StringTokenizer data=(StringTokenizer)(message[1]);
      try {
        if (name.equals(StringTable.get(18595)))
        {
	      	int newBall=Integer.parseInt(data.nextToken());

	      	double power=PoolTable.parseDouble(data.nextToken());
	        Vector2 aim=Vector2.parse(data.nextToken()+StringTable.get(17526)+data.nextToken());
	        char report=data.nextToken().charAt(0);

	        String miscue="";
	        if (data.hasMoreTokens())
	          miscue=data.nextToken();

	        // Loss factor defaults to 0.7 unless a further field gives it.
	        setLossFactor(0.7);
	        if (data.hasMoreTokens()) {
	          setLossFactor(PoolTable.parseDouble(data.nextToken()));
	        }
	        playShot(newBall, power, aim, report, miscue.startsWith(StringTable.get(18597)));
        } else if (name.equals(StringTable.get(18599))) {
	        // Starts an aiming turn: time limit, cue ball, optional loss factor, new aim jitter,
	        // countdown mode 1 and a default aim at a third of the width, mid height.
	        int timelimit=Integer.parseInt(data.nextToken());
          int ballIndex=Integer.parseInt(data.nextToken());

          setLossFactor(0.7);
          if (data.hasMoreTokens()) {
            setLossFactor(PoolTable.parseDouble(data.nextToken()));
          }
          offsetX=random.nextDouble()*0.98-0.49;
          offsetY=random.nextDouble()*0.98-0.49;
          lastTick=-1;

          startCountdown(1, timelimit);
          playerIndex=ballIndex;
          aiming=true;
          physics.aimAt(ballIndex, width/3,height/2);

          repaint();
          canvas.setCursor(aimCursor);
        } else if (name.equals(StringTable.get(18601))) {
          // Respot list of index, x, y triples; all listed balls are hidden first, so they do not
          // block each other's free-spot search.
          Vector pnts=new Vector();

          while (data.hasMoreTokens()) {
            String newBall=data.nextToken();
  	        int index=Integer.parseInt(newBall);
  	        getBalls()[index].setVisible(false);
  	        pnts.addElement(newBall);
  	        pnts.addElement(data.nextToken());
  	        pnts.addElement(data.nextToken());
	      	}

          for (int i=0;i<pnts.size();i+=3) {
	      	  int index=Integer.parseInt(pnts.elementAt(i).toString());
	      	  tokenRow.clearBall(index);
            getBalls()[index].resetMotion();
            double x=PoolTable.parseDouble(pnts.elementAt(i+1).toString());
            double y=PoolTable.parseDouble(pnts.elementAt(i+2).toString());
            // Skips placement only when both coordinates are negative; such balls are reset and
            // shown in the token row instead.
            if (!(x<0) || !(y<0)) {
              // search outwards in growing steps for a free spot
  	          double cx=x,cy=y;
  	          boolean foulPlacement=true;
  	          double q=0;
	            // Widens a 3 by 3 grid of offsets by 0.1 each round until a point is free; at q 0
	            // all nine points are the target itself.
	            while (foulPlacement) {
	              for (int i1=-1;i1<2 && foulPlacement;i1++)
	              {
	          	    for (int i2=-1;i2<2 && foulPlacement;i2++)
	          	    {
	        	        cx=x+i1*q;cy=y+i2*q;
				  	        foulPlacement=!isPlacementClear(index, cx, cy);
				  	      }
		  	  	    }
		  	  	    q+=0.1;
		  	  	  }
              getBalls()[index].setPosition(Vector2.parse(cx+StringTable.get(17526)+cy));
              getBalls()[index].setVisible(true);
            } else
            {
              getBalls()[index].reset();
              tokenRow.setBall(index, getBalls()[index]);
            }
	        }
	        repaint();
        } else if (name.equals(StringTable.get(18603))) {
	        while (data.hasMoreTokens())
	      	  getBalls()[Integer.parseInt(data.nextToken())].setVisible(false);
	        repaint();
        } else if (name.equals(StringTable.get(18605))) {
          // First field holds the lines; the widest line sets the label width. Lines last at least
          // 5 s, or the given number of seconds from now when a second field exists (8 gives
          // now+8000) and then also survive clicks.
          StringTokenizer token=new StringTokenizer(data.nextToken(),StringTable.get(10296));
	        Vector v=new Vector(5);
          highlightsExpire=false;
	        labelWidth=1;

	        while (token.hasMoreTokens()) {
  	        String s=token.nextToken();
	          int width0=metrics.stringWidth(s);
	          if (width0>labelWidth)
	            labelWidth=width0;
            v.addElement(s);
	        }
  	      deadline=now()+5000;

          if (data.hasMoreTokens()) {
        	  deadline+=Integer.parseInt(data.nextToken())*1000-5000L;
        	  highlightsExpire=true;
  	      }
	 	      highlights=v;
          repaint();
        } else if (name.equals(StringTable.get(18607))) {
          // Ends the game: clears all mode flags, drops the connection and closes the window.
          stopTimer();
          connection=null;
          dragReady=true;
          simulating=false;
          countingDown=false;
          dragging=false;
          aiming=false;
          placingBall=false;
          choosingPocket=false;
          frame.dispose();
          canvas.setCursor(defaultCursor);
        } else if (name.equals(StringTable.get(18746))) {
          // Two, so both the worker loop and the ticker each stop and take one off.
          stopRequests=2;
        } else if (name.equals(StringTable.get(18609))) {
          // Selects an entry and applies its stored difficulty, with an optional extra title.
          int index=Integer.parseInt(data.nextToken());
          lastSelected=index;
          Object[] selectedEntry=(Object[])(entries.elementAt(index));
          int handicap=Integer.parseInt((String)(selectedEntry[3]));
          if (data.hasMoreTokens())
            extraTitle=data.nextToken();
          else
            extraTitle=null;
        	updateTitle(index);
          applyDifficulty(hintPanel, index, handicap);
      } else if (name.equals(StringTable.get(18611))) {
        int timeout=Integer.parseInt(data.nextToken());
        int newBall=Integer.parseInt(data.nextToken());
        int x0=Integer.parseInt(data.nextToken());
        int y0=Integer.parseInt(data.nextToken());
        int x1=Integer.parseInt(data.nextToken());
        int y1=Integer.parseInt(data.nextToken());
        // The allowed area is the given box shrunk by the radius, e.g. x 40 to 200 with radius 9
        // gives x 49, width 142.
        allowedArea=new Rectangle(x0+ballRadius, y0+ballRadius, x1-x0-(ballRadius*2), y1-y0-(ballRadius*2));
        activeIndex=newBall;
        getBalls()[newBall].setVisible(false);
        placingBall=true;

        dragX=-1;
        startCountdown(2, timeout);
        canvas.setCursor(aimCursor);
      } else if (name.equals(StringTable.get(18613)))
      {
        // Shows fixed markers for a ball and a pocket; a field equal to the placeholder token
        // skips that item.
        clearSelection();
        String newPocket=data.nextToken();
	      String ball=data.nextToken();

    		if (!ball.equals(StringTable.get(2396))) {
	      	int ballIndex=Integer.parseInt(ball);
          getBalls()[ballIndex].setMarkerType(2);
    		}
    		if (!newPocket.equals(StringTable.get(2396))) {
	        int newPocketIndex=Integer.parseInt(newPocket);
          getPockets()[newPocketIndex].setMarkerType(2);
    		}
        repaint();
      } else if (name.equals(StringTable.get(18615))) {
        clearSelection();
        // Only the listed balls can be hovered or picked; both selections reset before countdown
        // mode 3 starts.
        int timeout=Integer.parseInt(data.nextToken());

        while (data.hasMoreTokens()) {
          int ballIndex=Integer.parseInt(data.nextToken());
          getBalls()[ballIndex].setEnabled(true);
        }
        selectedCol=-1;
        selectedRow=-1;

        choosingPocket=true;
        startCountdown(3, timeout);
      } else if (name.equals(StringTable.get(18617)))
      {
        int in=Integer.parseInt(data.nextToken());
        int level=Integer.parseInt(data.nextToken());
        setEntryLabel(in, level);
        if (in==lastSelected) {
          applyDifficulty(hintPanel, in, level);
        }
      } else if (name.equals(StringTable.get(18619)))
      {
        // Table setup: entries with their options, current entry, physics scale and friction,
        // cover image and table size.
        entries.removeAllElements();
        tokenRow.clear();

        int labelCount=Integer.parseInt(data.nextToken());
        for (int i=0;i<labelCount;i++) {
          Object[] o=new Object[5];
          o[0]=data.nextToken();
          o[1]=data.nextToken();
          o[2]=data.nextToken();
          o[3]=StringTable.get(7945);
          int n=Integer.parseInt(o[2].toString());
          o[4]=new Object[n];

          for (int j=0;j<n;j++) {
            Object[] o2=new Object[4];
            o2[0]=data.nextToken();
            o2[1]=data.nextToken();
            int[] ia=new int[5];
            ia[0]=Integer.parseInt(data.nextToken());
            ia[1]=Integer.parseInt(data.nextToken());
            ia[2]=Integer.parseInt(data.nextToken());
            ia[3]=Integer.parseInt(data.nextToken());
            ia[4]=Integer.parseInt(data.nextToken());
            o2[2]=ia;
            o2[3]=data.nextToken();
            ((Object[])(o[4]))[j]=o2;
          }

          entries.addElement(o);
        }

        currentGroup=Integer.parseInt(data.nextToken());

				// The option dialog button is shown only when the current entry has more than one
				// option.
				if (getEntryCount(currentGroup)>1) {
          buttonRow.remove(dialogButton);
			    buttonRow.add(dialogButton);
        	GameHost.refresh(buttonRow);
			    buttonRow.repaint();
				} else {
          buttonRow.remove(dialogButton);
        	GameHost.refresh(buttonRow);
			    buttonRow.repaint();
				}

        scale=PoolTable.parseDouble(data.nextToken());
        double stability=PoolTable.parseDouble(data.nextToken());
        // Both spin and friction scale with one stability value, e.g. 1 gives 123 and 12.3.
        physics.setSpin(123*stability);
        physics.setFriction(12.3*stability);

        String imageURL=data.nextToken();
        Image img=connection.loadImage(StringTable.get(18621)+imageURL);
        // The board is rebuilt only when the cover or size changes.
        if (img!=cover) {
          cover=img;
          redraw=true;
        }

        int newWidth=Integer.parseInt(data.nextToken());
        int newHeight=Integer.parseInt(data.nextToken());
        if (newWidth!=width || newHeight!=height) {
          width=newWidth;
          height=newHeight;
          redraw=true;
          frame.pack();
        }
        clearSelection();

        repaint();
        } else if (name.equals(StringTable.get(18633))) {
          // Reuses the ball objects when the count matches, just hiding them; otherwise creates
          // new ones with default colours and saves them as the baseline.
          setRadius(PoolTable.parseDouble(data.nextToken()));
	        ballRadius=(int)getRadius();
	        tokenRow.setSize(getRadius());
	        int n=Integer.parseInt(data.nextToken());

          if (getBalls()!=null && getBalls().length==n)
          {
            for (int i=0;i<getBalls().length;i++)
              getBalls()[i].setVisible(false);
          } else
          {
            Ball[] myballs=new Ball[n];
            for (int i=0;i<myballs.length;i++) {
              myballs[i]=new Ball(getRadius(), colors[i%8], null, connection.loadImage(StringTable.get(18636)), this);
              myballs[i].label=StringTable.get(18660)+i+StringTable.get(2058);
            }
            setBalls(myballs);
            saveBalls();
          }

          for (int i=0;i<n;i++)
            getBalls()[i].setImage(connection.loadImage(data.nextToken()));
          if (data.hasMoreTokens())
          {
            Image img=connection.loadImage(data.nextToken());
            if (img!=null)
              frame.setIconImage(img);
          }
          repaint();
        } else if (name.equals(StringTable.get(18664))) {
          // Joins all fields with the field separator and substitutes two fixed tokens to form the
          // help address.
          StringBuffer b=new StringBuffer(1000);
          if (data.hasMoreTokens())
            b.append(data.nextToken());
          while (data.hasMoreTokens()) {
            b.append(StringTable.get(18666));
            b.append(data.nextToken());
          }
          String text=Strings.replace(Strings.replace(b.toString(),StringTable.get(18668),StringTable.get(18666)),StringTable.get(6659),StringTable.get(18671));
          helpAddress=text;
        } else if (name.equals(StringTable.get(18673))) {
          // Each cushion takes four numbers and each pocket three, read in order after their
          // counts.
          int n=Integer.parseInt(data.nextToken());
          setCushions(new Cushion[n]);
          for (int i=0;i<n;i++)
		      	getCushions()[i]=new Cushion(
              PoolTable.parseDouble(data.nextToken()),
              PoolTable.parseDouble(data.nextToken()),
              PoolTable.parseDouble(data.nextToken()),
              PoolTable.parseDouble(data.nextToken()) );

          int pocketCount=Integer.parseInt(data.nextToken());
          setPockets(new Pocket[pocketCount]);
          for (int i=0;i<pocketCount;i++)
		      	getPockets()[i]=new Pocket(
              PoolTable.parseDouble(data.nextToken()),
              PoolTable.parseDouble(data.nextToken()),
              PoolTable.parseDouble(data.nextToken()) );
        }
      } catch (Exception e) {
        // A malformed command is logged with its stack trace and the leftover tokens below.
        GameHost.log(StringTable.get(18675));
        e.printStackTrace();
      }
      while (data.hasMoreTokens())
        GameHost.log(StringTable.get(18718)+data.nextToken());
    }

  }
}
