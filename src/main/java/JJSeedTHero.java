import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JJSeedTHero extends MIDlet
{
	/**
	 * Set in the constructor so other code can reach the MIDlet before startApp runs.
	 */
	public static JJSeedTHero instance;
	public static GameCanvas gameThread = null;
	public static Display display = null;
	
    public JJSeedTHero(){
    	super();
		instance = this;
    }
    
    public void startApp(){
    	if(display == null)
    		display = Display.getDisplay(this);  
    	
    	// Only the first start creates the canvas and its thread; later starts reuse both and
    	// resume, showing the canvas again only if it is no longer current.
    	if(gameThread == null){
    		gameThread = new GameCanvas();   
    		display.setCurrent(gameThread);
    		Thread t = new Thread(gameThread); 
    		t.start();
    	}else{
    		if(display.getCurrent() != gameThread)
    			display.setCurrent(gameThread);
    		gameThread.resumeCanvas();
    	}
    }

    public void pauseApp(){
    	notifyPaused();
    	GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional){
    	if(gameThread != null)
    		GameCanvas.quit(true);
    	notifyDestroyed();
    }
    
	
}
