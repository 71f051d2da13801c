/*
 * Replacement for the coupon server that the coupon SDK (jp.ne.elvavio.sdk.Elvavio) talks to,
 * which cannot be had here. It makes an RSA key pair when it starts and serves, on 127.0.0.1:
 *   GET  /1.0/public-key             the public key as PEM (base64 X.509 body)
 *   POST /1.0/coupon/take            body base64(RSA/ECB/PKCS1Padding({uuid, lifetime, uaid, myid,
 *                                    orientation})); answers {url, code, lifetime, impressions}
 *                                    for that uuid, or {} for an app id told to have no coupon
 *   POST /1.0/coupon/<uuid>/bind     body encrypted likewise ({type, uid, gid, uuid, code});
 *                                    records the bind
 *   GET  /1.0/coupon/<uuid>/image    a small plain placeholder PNG
 *   GET  /1.0/coupon/<uuid>/impression  counts an impression
 * Tests and the example read back what it recorded.
 */
package couponserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public final class CouponServer
{
	public static final int PORT = 2929;

	private final HttpServer server;
	private final PrivateKey privateKey;
	private final String publicKeyPem;
	private final byte[] image;
	private final AtomicInteger codes = new AtomicInteger();
	private final Set<String> appsWithoutCoupons = ConcurrentHashMap.newKeySet();
	private final Map<String, JSONObject> takes = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, JSONObject> binds = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, AtomicInteger> impressions = new ConcurrentHashMap<String, AtomicInteger>();

	public CouponServer( int port ) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
		generator.initialize( 2048 );
		KeyPair keys = generator.generateKeyPair();
		privateKey = keys.getPrivate();
		publicKeyPem = "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getMimeEncoder( 64, new byte[] { '\n' } ).encodeToString( keys.getPublic().getEncoded() )
				+ "\n-----END PUBLIC KEY-----\n";
		image = placeholderPng();
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/", this::handle );
		server.start();
	}

	public void stop()
	{
		server.stop( 0 );
	}

	/** From now on, take requests for this app id get {}. */
	public void noCouponsFor( String appId )
	{
		appsWithoutCoupons.add( appId );
	}

	/** The last take request for that uuid ({uuid, lifetime, uaid, myid, orientation}), or null. */
	public JSONObject takeRequest( String uuid )
	{
		return takes.get( uuid );
	}

	/** The bind recorded for that uuid ({type, uid, gid, uuid, code}), or null. */
	public JSONObject bind( String uuid )
	{
		return binds.get( uuid );
	}

	public int impressions( String uuid )
	{
		AtomicInteger count = impressions.get( uuid );
		return count == null ? 0 : count.get();
	}

	private void handle( HttpExchange exchange ) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String[] parts = path.split( "/" ); // "", "1.0", "coupon", uuid, action
			String base = "http://" + exchange.getRequestHeaders().getFirst( "Host" ) + "/1.0/coupon/";
			if( path.equals( "/1.0/public-key" ) )
			{
				respond( exchange, 200, "text/plain", publicKeyPem.getBytes( StandardCharsets.US_ASCII ) );
			}
			else if( path.equals( "/1.0/coupon/take" ) )
			{
				JSONObject request = decrypt( exchange );
				String uuid = request.getString( "uuid" );
				takes.put( uuid, request );
				JSONObject coupon = new JSONObject();
				if( !appsWithoutCoupons.contains( request.optString( "uaid" ) ) )
				{
					coupon.put( "url", base + uuid + "/image" );
					coupon.put( "code", "CODE-" + codes.incrementAndGet() );
					coupon.put( "lifetime", request.getLong( "lifetime" ) );
					coupon.put( "impressions", new JSONArray().put( base + uuid + "/impression" ) );
				}
				respondJson( exchange, coupon );
			}
			else if( parts.length == 5 && parts[4].equals( "bind" ) )
			{
				binds.put( parts[3], decrypt( exchange ) );
				respondJson( exchange, new JSONObject() );
			}
			else if( parts.length == 5 && parts[4].equals( "image" ) )
			{
				respond( exchange, 200, "image/png", image );
			}
			else if( parts.length == 5 && parts[4].equals( "impression" ) )
			{
				impressions.computeIfAbsent( parts[3], k -> new AtomicInteger() ).incrementAndGet();
				respond( exchange, 200, "text/plain", new byte[0] );
			}
			else
			{
				respond( exchange, 404, "text/plain", new byte[0] );
			}
		}
		catch( Exception e )
		{
			respond( exchange, 400, "text/plain", String.valueOf( e ).getBytes( StandardCharsets.UTF_8 ) );
		}
	}

	private JSONObject decrypt( HttpExchange exchange ) throws Exception
	{
		byte[] body = exchange.getRequestBody().readAllBytes();
		Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
		cipher.init( Cipher.DECRYPT_MODE, privateKey );
		byte[] plain = cipher.doFinal( Base64.getMimeDecoder().decode( body ) );
		return new JSONObject( new String( plain, StandardCharsets.UTF_8 ) );
	}

	private static void respondJson( HttpExchange exchange, JSONObject json ) throws IOException
	{
		respond( exchange, 200, "application/json", json.toString().getBytes( StandardCharsets.UTF_8 ) );
	}

	private static void respond( HttpExchange exchange, int status, String type, byte[] body ) throws IOException
	{
		exchange.getResponseHeaders().set( "Content-Type", type );
		exchange.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}

	/** A plain coupon-coloured rectangle. */
	private static byte[] placeholderPng() throws IOException
	{
		BufferedImage img = new BufferedImage( 320, 160, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = img.createGraphics();
		g.setColor( new Color( 255, 170, 0 ) );
		g.fillRect( 0, 0, img.getWidth(), img.getHeight() );
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write( img, "png", out );
		return out.toByteArray();
	}
}
