/*
 * Creates and loads the Game once, starts a new thread for it on every start and shows it;
 * destroying the app drops the Game reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    public static Midlet instance = null;
	public static Game game = null;

	public Midlet()
	{
		instance = this;
	}

	public final void startApp() 
	{
		if (game == null)
		{
			game = new Game();
			Game.midlet = this;

			Game.load();

		}
		
		new Thread(game).start();
		Display.getDisplay(instance).setCurrent(game);
	}

	public final void pauseApp() {}
	
	public final void destroyApp(boolean unconditional) 
	{ 
		if (game != null)
		{
			game = null;
		}
		notifyDestroyed();
	}
}
