import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JJSeedTHero extends MIDlet
{
	/**
	 * Set in the constructor so other code can reach the MIDlet before startApp runs.
	 */
	public static JJSeedTHero instance;
	public static GameCanvas canvas = null;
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
    	if(canvas == null){
    		canvas = new GameCanvas();   
    		display.setCurrent(canvas);
    		new Thread(canvas).start();
    	}else{
    		if(display.getCurrent() != canvas)
    			display.setCurrent(canvas);
    		canvas.resumeCanvas();
    	}
    }

    public void pauseApp(){
    	notifyPaused();
    	GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional){
    	if(canvas != null)
    		GameCanvas.quit(true);
    	notifyDestroyed();
    }
    
	
}
