package android.com.elredor.service.ad;

/** A fullscreen ad the engine shows when it likes. */
public interface AdFullScreen extends Ad {

	void showFullScreen();
}
