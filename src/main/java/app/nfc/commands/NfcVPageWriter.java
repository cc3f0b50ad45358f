/*
 * Writes and reads data blocks on an ISO 15693 (NfcV) tag, adding reconnect and retry handling
 * around raw transceive calls. executeCommand walks a BlockCursor over the expected bytes, either
 * forward or backward. For each step it builds a one- or two-block write frame through
 * dispatchCommand and sends it through writeAndCheck. verifyFrom then reads back every block
 * written since the last check. transceive reads a block range in chunks and leaves the joined
 * data in response. The flags selected, canHave2Page and tagLostStart are shared by these paths:
 * select() switches later frames to select mode, and a tag loss clears that mode again.
 */
package app.nfc.commands;

import app.log.Logger;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.util.Log;

import app.nfc.HexUtil;
import app.nfc.TagExecutor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

public class NfcVPageWriter extends TagExecutor {
	NfcV nfcV;
	private boolean noId;
	private boolean selected;
	/**
	 * When false, a tag loss in writeAndCheck fails the write at once; when true, the write goes
	 * down the reconnect-and-continue path.
	 */
	private boolean failFast;
	/**
	 * Enables two-block writes; writeAndCheck clears it after a slow tag loss, so the rest of the
	 * session uses single-block writes.
	 */
	private boolean canHave2Page;
	/**
	 * Time at which a lost tag first forced a reconnect during a write, 0 when none is pending;
	 * any non-null response or a successful verifyFrom clears it.
	 */
	private long tagLostStart;
	/**
	 * Counts tag losses slower than 200 ms during one executeCommand; a nonzero count is reported
	 * once the command succeeds.
	 */
	private int tagLostRescues;
	/**
	 * Cursor index up to which written data has been verified; verifyFrom checks the blocks from
	 * here to the cursor.
	 */
	private int currentPage;
	/**
	 * Time of the last verification, or of the write start, used by verifyFrom's wait estimate.
	 */
	private long lastOpTime;
	/**
	 * Device models on which two-block writes start enabled, matched against Build.MODEL in the
	 * constructor.
	 */
	private static final HashSet quirkModels =
			new HashSet<>( Arrays.asList( "PMT5777_3G", "GT-I9300I", "Pixel 3" ) );
	private final int blockSize = 4;
	private final int retryLimit = 5;
	private final int delayMs = 100;
	private final boolean fastPath = false;

	/**
	 * Sends one write frame and returns true if the write may count as done. The response is left
	 * in the shared response field, and it is null when the call threw.
	 */
	private boolean writeAndCheck(byte[] cmd, String hint) {
		String exceptionHint;
		long start = logStep("before write " + hint);
		response = null;
		try {
			response = nfcV.transceive(cmd);
			logStepElapsed("after write success", start);
		} catch (TagLostException e) {
			exceptionHint = nfcV.isConnected() ? "" : " noConn";
			logStepElapsed("after write TagLostException" + exceptionHint, start);
			selected = false;
			long elapsed = System.currentTimeMillis() - start;
			// A tag loss that takes over 1.9 s while still connected turns off two-block mode, and
			// the write is then taken as done.
			if ( elapsed > 1900 && nfcV.isConnected() && canHave2Page ) {
				canHave2Page = false;
				logStep("degrade mCanHave2Page");
				return true;
			}
			else if ( !failFast ) return fail("%s: fast tag lost exception", hint);

			// Past this point the loss is absorbed: the method reconnects if needed, starts the
			// tag-lost clock, and falls through with a null response, so it returns true.
			if ( elapsed > 200 ) {
				tagLostRescues++;
			}
			if ( !nfcV.isConnected() ) {
				restoreConnection(true);
				if ( tagLostStart == 0 ) {
					tagLostStart = System.currentTimeMillis();
				}
			}
			logStep("try ignore tag Lost");
		} catch (IOException ioe) {
			logStepElapsed("after write ioe", start);
			// A "Transceive failed" IOException is not treated as an error; with response still
			// null, the method returns true.
			if ( !"Transceive failed".equals( ioe.getMessage() ) ) {
				return logError(ioe, hint);
			}
		} catch (Exception e) {
			exceptionHint = " " + (nfcV.isConnected() ? "conn" : "noConn");
			logStepElapsed("after write Exception " + exceptionHint, start);
			return logError(e,"after write ex " + hint);
		}

		if (response != null) tagLostStart = 0;
		if ( response != null && NfcVFrames.hasErrorFlag( getResponse()[ 0 ] ) ) {
			if ( response.length == 1 && response[ 0 ] == 0x03 ) {
				logStepElapsed( hint + ": try ignore short error response 0x03", start );
			}
			// An error response passes only when its second byte is 0x13; any error response
			// shorter than two bytes fails here.
			if ( response.length < 2 || response[ 1 ] != 0x13 ) {
				return fail(formatError( hint, "" ) + "\n");
			}
			logStepElapsed( hint + ": ignoring 0x13", start );
		}
		return true;
	}

	private void pause( int millis ) {
	}

	/**
	 * Needs a non-null response. For a two-byte response {0x01, 0x0F}, the text reads "b0: 01, res
	 * Len: 2 with message: " followed by NfcVFrames' text for 0x0F.
	 */
	private String formatError(String hint, String message) {
		String b0Hint = response.length > 0 ? String.format("b0: %02X", response[0]) : "";
		String messageHint = response.length < 2 ? "short error response, len: " + response.length + " " + b0Hint
				: b0Hint + ", res Len: " + response.length
				+ " with message: " + NfcVFrames.errorMessage(response[1]);
		return hint + ": " + message + " " + messageHint;
	}

	/**
	 * Builds a read-multiple frame; the length byte carries the block count minus one, so 8 blocks
	 * are sent as 7. Once selected, the UID is left out of the frame.
	 */
	private byte[] buildCommand(byte start, byte length) {
		byte guessedLength = (byte) (length - 1);
		return selected ? NfcVFrames.readMultiple( start, guessedLength )
				: NfcVFrames.readMultiple( tagId, start, guessedLength );
	}

	/**
	 * failFast starts true, so tag losses during writes are absorbed by default.
	 */
	public NfcVPageWriter(NfcV nfcV) {
		super( nfcV.getTag() );
		if (tagId.length != 8) logStep(nfcV.getTag().toString());
		this.nfcV = nfcV;
		noId = false;
		selected = false;
		failFast = true;
		setCanHave2Page( quirkModels.contains( Build.MODEL ) );
		logStep( String.format( "manufacturer: %s, ver: %d, %s",
				Build.MANUFACTURER, Build.VERSION.SDK_INT, Build.VERSION.CODENAME ) );
	}

	/**
	 * Reaches the tag service by reflection and returns null on any failure, so callers must cope
	 * with a null result.
	 */
	private Object getTagService() {
		Tag nfcVTag = nfcV.getTag();
		try {
			Method getTagService = nfcVTag.getClass().getMethod( "getTagService" );
			return getTagService.invoke( nfcVTag );
		} catch (Exception error) {
			Logger.error( error, "get service" );
			return null;
		}
	}

	/**
	 * Limits a read so that it does not cross a 32-block row. For start 40 and maxLength 100, the
	 * row starts at 32 and the result is min(100, 64) - 40 = 24. For start 90, the result is 96 -
	 * 90 = 6.
	 */
	static int chunkLength( int maxLength, int start ) {
		int oneRow = 8 * 4;
		int startRow = start & ~( oneRow - 1 );
		return Math.min( maxLength, startRow + oneRow ) - start;
	}

	/**
	 * Calls getTimeout(int) on the tag service by reflection. Failures, including a null service,
	 * are only logged, and the result is then -1.
	 */
	private int readTimeout( Object tagService, int timeout ) {
		int out = -1;
		try {
			Method readTimeout = tagService.getClass().getMethod( "getTimeout", int.class );
			out = (int) readTimeout.invoke( tagService, timeout );
			Logger.debug( "invoke: tm: %d", out );
		} catch (Exception error) {
			Logger.error( error, "get Timeout" );
		}
		return out;
	}

	private byte[] transceiveBlocks( boolean is2page, byte firstBlockAddr, byte[] data, int offset ) {
		return dispatchCommand( is2page, firstBlockAddr, data, offset );
	}

	/**
	 * The UID-addressed frame is used only when neither noId nor selected is set; otherwise the
	 * frame carries the selected flag and no UID.
	 */
	private byte[] dispatchCommand(boolean is2page, byte firstBlockAddr, byte[] data, int offset) {
		if ( !is2page ) {
			return noId || selected ? NfcVFrames.writeSingle(selected, firstBlockAddr, data, offset) :
					NfcVFrames.writeSingle(tagId, firstBlockAddr, data, offset);
		}

		if ( !noId && !selected ) {
			return NfcVFrames.writeTwo( tagId, firstBlockAddr, data, offset );
		}

		return NfcVFrames.writeTwo( selected, firstBlockAddr, data, offset );
	}

	/**
	 * Checks the blocks between currentPage and the cursor, then moves currentPage up to the
	 * cursor so that each block is verified once.
	 */
	private boolean verifyFrom(HexUtil.ResponseMatcher cu, BlockCursor cursor) {
		long elapsed = System.currentTimeMillis() - lastOpTime;
		// Estimate of 470 ms per unverified block: with index 5 and currentPage 2, this is 1410
		// ms. The 100 ms sleep runs only when more time than that has already passed.
		long media = 470 * Math.abs( cursor.getIndex() - currentPage );
		long waitMore = media - elapsed;
		if ( waitMore < 0 ) {
			try {
				Thread.sleep( 100 );
			} catch (InterruptedException ign) {}
		}
			if (!verify(cursor.slice(cu, currentPage))) return false;
			currentPage = cursor.getIndex();
			tagLostStart = 0;
			lastOpTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * A live connection is reconnected through a reflected reconnect(); a dead one is closed and
	 * connected again. IOExceptions are logged and not rethrown.
	 */
	private void restoreConnection(boolean logIt) {
		boolean isConnected = false;
		try {
			isConnected = nfcV.isConnected();
			if ( isConnected ) {
				try {
					resetTagTimeouts();
					pause( logIt ? 100 : 1000 );
					Method reconnect = nfcV.getClass().getMethod( "reconnect" );
					reconnect.invoke( nfcV );
					Logger.debug( "reconnected" );
				} catch (IllegalAccessException ign) {
					Logger.error( ign, "reconnect exception" );
				} catch (InvocationTargetException ign) {
					Logger.error( ign, "reconnect exception" );
				} catch (SecurityException ign) {
					Logger.error( ign, "reconnect exception" );
				} catch (NoSuchMethodException ign) {
					Logger.error( ign, "reconnect exception" );
				}
			} else {
				nfcV.close();
				nfcV.connect();
				if ( logIt ) pause( 100 );
			}
			Object tagService = getTagService();
			readTimeout( tagService, 5 );
		} catch (IOException ioe) {
			logStep(String.format("Error restore connect: %s %s, was connected: %b\n%s",
					ioe.getMessage(), ioe, isConnected, Log.getStackTraceString(ioe)));
		}
	}

	private void resetTagTimeouts() {
		Object tagService = getTagService();
		try {
			Method resetTimeout = tagService.getClass().getMethod( "resetTimeouts" );
		} catch (Exception error) {
			Logger.error( error, "resetTimeout" );
		}
	}

	public void setCanHave2Page(boolean can) {
		// Two-block writes need both the device flag and a TI tag.
		canHave2Page = NfcVFrames.isTi( tagId ) && can;
	}

	public void setFailFast(boolean failFast) {
		this.failFast = failFast;
	}

	public void setNoId(boolean noId) {
		this.noId = noId;
	}

	/**
	 * A failed select leaves selected false, so later frames keep carrying the UID.
	 */
	public void select()
	{
		selected = transceiveSafely(NfcVFrames.select( tagId ), "trySelect"  );
		logStep("selected: " + selected);
	}

	@Override
	public int commandCost( HexUtil.ResponseMatcher cu )
	{
		// Cost in blocks, e.g. 16 expected bytes give 4; no expected data gives 0.
		return null != cu.expected ? cu.expected.length / blockSize : 0;
	}

	@Override
	public int getBlockCount()
	{
		final byte[] tagId = getTagId();
		byte[] response;

		// TI tags and a failed query both fall back to 64.
		if ( NfcVFrames.isTi( tagId ) )
		{
			return 64;
		}

		if ( !transceiveSafely(NfcVFrames.getSystemInfo( tagId ), "get memory size" ) )
		{
			return 64;
		}

		response = getResponse();

		return blockCountOf(tagId, response);
	}

	// count taken from byte 12 of the system info response, 64 otherwise
	private int blockCountOf(byte[] tagId, byte[] response )
	{
		// Logs the raw response for non-ST tags or malformed replies. The count needs more than 13
		// bytes with byte 1 equal to 0x0F; a byte 12 of 0x3F gives 64 blocks.
		if (!NfcVFrames.isSt(tagId) || response == null || response.length < 13 || response[1] != 0x0F)
		{
			logStep(String.format("getSysInfo: %s", HexUtil.toHex(response)));
		}
		return response != null && response.length > 13 && response[1] == 0x0F ? (response[ 12 ] & 0xff) + 1 : 64;
	}

	@Override
	public boolean transceive( HexUtil.ReadRequest request, String hint )
	{
		// Blocks per read are capped by the maximum transceive length, at 4 bytes per block.
		int maxCommandSize = nfcV.getMaxTransceiveLength() / blockSize;
		byte[] out = new byte[ blockSize * request.count ];
		int firstAddress = request.start;
		int end = firstAddress + request.count;
		int bytesRead = 0;
		byte[] chunk;
		int commandLength;
		if ( tagId.length != 8 )
		{
			return fail( "unexpected uid length: %d for tag %s", tagId.length, nfcV.getTag() );
		}
		boolean isSt = NfcVFrames.isSt( tagId );
		boolean brokenFirstRead = false;
		for ( int bpos = firstAddress; bpos < end; )
		{
			// ST tags are read in 32-block rows. Others are read in as many blocks as
			// the maximum transceive length allows, at 4 bytes each.
			commandLength = isSt ? chunkLength( end, bpos ) : (byte) Math.min( maxCommandSize, (end - bpos) );
			long startTime = System.currentTimeMillis();
			response = null;
			try
			{
				chunk = nfcV.transceive( buildCommand( (byte) (bpos), (byte) (commandLength) ) );
				response = chunk;
			}
			catch ( TagLostException e)
			{
				logStepElapsed( String.format( "tle on read, selected: %b %s", selected, selected ? "degrading selected" : "" ), startTime );
				// After a loss in select mode, the same range is read again in addressed mode,
				// because bpos has not moved.
				if ( selected ) { selected = false; continue; }
				return logError( e,"read: " + hint );
			}
			catch ( IOException ioe )
			{
				logStepElapsed( "ioe on read", startTime );
				return logError( ioe, hint );
			}
			catch ( Exception e )
			{
				logStepElapsed( "read Exception " + (nfcV.isConnected() ? " conn" : " noConn"), startTime );
				return logError( e, "read ex " + hint );
			}
			// One flag byte plus 4 bytes per block: 8 blocks expect 33 bytes.
			int responseLength = commandLength * blockSize + 1;
			if ( chunk != null && ( chunk.length == 0 || NfcVFrames.hasErrorFlag( chunk[ 0 ] ) ) )
			{
				// A single 0x03 byte is retried once for the same range; a second one in a row, an
				// empty reply or any other error fails the read.
				if ( response != null && response.length == 1 && response[ 0 ] == 0x03 && !brokenFirstRead )
				{
					// the same blocks are read once more
					logStepElapsed( hint + " try ignore short error response 0x03", startTime );
					brokenFirstRead = true;
				}
				else
				{
					return fail( formatError( hint, String.format( "read failed at %d, %d", bpos, commandLength ) ) );
				}
			}
			else if ( response == null )
			{ return fail( hint + ": read null" ); }
			else if ( response.length < responseLength )
			{ return fail( "%s: read %d bytes vs expected %d,\n%s", hint, response.length, responseLength, HexUtil.toHex( response ) ); }
			else
			{
				// shiftBitsLeft may repair the data in place; only a reply longer than expected
				// without such a repair is logged.
				if ( NfcVFrames.shiftBitsLeft( response, commandLength ) )
				{ logStep(hint + " bit shift fixed"); }
				else if ( response.length != responseLength )
				{
					logStep(String.format("%s: strange length %d vs expected %d\n %s",
							hint, response.length, responseLength, HexUtil.toHex(response) ) );
				}
				// Skips the flag byte, so out holds only block data.
				System.arraycopy( response, 1, out, bytesRead, commandLength * blockSize );
				bytesRead += commandLength * blockSize;
				bpos += commandLength;
				logStepElapsed( String.format( "read succ %s sel: %b, %db", hint, selected, getResponse().length - 1 ), startTime);
				brokenFirstRead = false;
			}
		}
		// On success, response holds the joined data without flag bytes, count × 4 bytes long.
		response = out;
		return true;
	}

	/**
	 * Walks block indices of cu.expected from the first block up, or from the last block down.
	 * limit is one past the end in either direction.
	 */
	private static class BlockCursor
	{
		public int index;
		private final boolean forward;
		private final int step;
		/**
		 * Base block address taken from cu.opcode; adding it to index gives the tag address used
		 * for alignment.
		 */
		private final byte offset;
		private final int first;
		private final int limit;

		public BlockCursor( HexUtil.ResponseMatcher cu )
		{
			int length = cu.expected.length / 4;
			forward = cu.forward;
			first = forward ? 0 : length - 1;
			limit = forward ? length : -1;
			step = forward ? 1 : -1;
			index = first;
			offset = cu.opcode;
		}

		public int getIndex()
		{
			return index;
		}

		public boolean hasNext()
		{
			if ( forward && index >= first && index < limit || !forward && index <= first && index > limit )
				return true;

			return false;
		}

		/**
		 * Forward with offset 16 and index 2: address 18 is even and blocks 2–3 fit, so a pair is
		 * allowed. Backward needs an odd address and a block below it.
		 */
		public boolean isAligned( int blockSize )
		{
			if ( forward && ( offset + index ) % blockSize == 0 && index + blockSize <= limit ||
					!forward && ( offset + index ) % blockSize == blockSize - 1 && index - blockSize >= limit )
				return true;

			return false;
		}

		public void advance()
		{
			index += step;
		}

		/**
		 * Backward pairs start one block lower, so that the two-block write still targets
		 * ascending addresses.
		 */
		public int getStart( int blockSize )
		{
			return forward ? index : index - ( blockSize - 1 );
		}

		/**
		 * Copies the blocks between writeIndex and index. Forward with writeIndex 0 and index 4,
		 * this gives bytes 0–15 at cu.opcode. Backward, the copy starts at index + 1.
		 */
		public HexUtil.ResponseMatcher slice( HexUtil.ResponseMatcher cu, int writeIndex )
		{
			int blockCount = Math.abs( index - writeIndex );
			int byteCount = blockCount * 4;
			byte startIndex = ( byte ) ( forward ? writeIndex : index - step );
			byte[] expected = new byte[ byteCount ];
			System.arraycopy( cu.expected, startIndex * 4, expected, 0, byteCount );
			return new HexUtil.ResponseMatcher( ( byte ) ( cu.opcode + startIndex ), expected );
		}
	}

	@Override
	public boolean executeCommand( HexUtil.ResponseMatcher cu, ProgressListener progressListener )
	{
		// Data must fill whole 4-byte blocks.
		if (cu.expected.length % blockSize != 0) {
			return fail("data should be Nx" + blockSize + " byte long");
		}

		int length = cu.expected.length / blockSize;
		long writeStart = System.currentTimeMillis();

		pause( 100 );

		tagLostStart = 0;
		tagLostRescues = 0;
		lastOpTime = writeStart;
		boolean success = true;
		boolean is2page;
		long writeEnd, verifyEnd;
		BlockCursor cursor = new BlockCursor( cu );
		currentPage = cursor.getIndex();
		while ( cursor.hasNext() )
		{
			// If a lost tag has not answered for over a second, the writes so far are verified
			// before going on; a failed check ends the command.
			if ( tagLostStart > 0 && System.currentTimeMillis() - tagLostStart > 1000 )
			{
				if ( !verifyFrom( cu, cursor ) )
				{
					logStep("real tag Lost");
					return false;
				}
			}

			is2page = canHave2Page && cursor.isAligned( 2 );
			int addrStart = cursor.getStart( is2page ? 2 : 1 );
			byte firstBlockAddr = (byte) addrStart;
			// firstBlockAddr is relative to cu.expected; adding cu.opcode gives the tag address,
			// and dataOffset picks the matching bytes.
			byte startDumpAddr = (byte) (cu.opcode + firstBlockAddr);

			byte[] cmd;
			succ:
			{
				int dataOffset = firstBlockAddr * blockSize;
				cmd = transceiveBlocks( is2page, startDumpAddr, cu.expected, dataOffset );
				String hintEx = String.format( "trscv%s %s %s %d/%d, at: %d, dLen: %d",
						( is2page ? "2" : " " ), noId ? "noid" : "id",
						selected ? "sel" : "nsel", firstBlockAddr + 1, length, startDumpAddr, cu.expected.length );
				// On failure, the method returns at once without verifying the blocks written
				// earlier.
				if ( writeAndCheck( cmd, hintEx ) ) {
					Logger.debug(hintEx);
					break succ;
				}
				return false;
			}

			// a 0xA2 command covers two blocks
			if ( cmd[ 1 ] == (byte) 0xA2 ) cursor.advance();

			if ( progressListener != null ) {
				if ( progressListener.isCancelled() ) return false;
				progressListener.addProgress( cmd[ 1 ] == (byte) 0xA2 ? 2 :1 );
			}

			cursor.advance();
		}

		writeEnd = System.currentTimeMillis();
		// The final check covers only the blocks not yet verified by a mid-write verifyFrom.
		success = !cu.verify || verifyFrom( cu, cursor );
		verifyEnd = System.currentTimeMillis();
		Logger.debug("Len: %d, write %d ms, verify %d ms",
				cu.expected.length, writeEnd - writeStart, verifyEnd - writeEnd);
		if (success && tagLostRescues > 0) {
			Logger.report("%d long TagLost rescues, in %d msec\n%s",
					tagLostRescues, verifyEnd - writeStart, getLog());
			Logger.flush( false );
		}

		return success;
	}

	public boolean getCanHave2Page()
	{
		return canHave2Page;
	}

    public boolean getSelected()
    {
        return selected;
    }

	/**
	 * Sends one frame and keeps its response for getResponse(); every exception, a null reply and
	 * an error flag each make it return a failure result.
	 */
	public boolean transceiveSafely( byte[] cmd, String hint )
	{
		long startTime = System.currentTimeMillis();
		response = null;
		byte[] chunk;
		try
		{
			chunk = nfcV.transceive( cmd );
			response = chunk;
		}
		catch ( IOException e )
		{
			logStepElapsed("safe Execute " + hint + " ioe: " + e.getMessage(), startTime );
			return logError( e, hint + ": " );
		}
		catch ( Exception e )
		{
			logStepElapsed("safe Execute " + hint + " exception: " + e.getMessage(), startTime );
			return logError( e, hint + ": " );
		}
		if ( response == null ) return fail( hint + ": null response" );
		else if ( NfcVFrames.hasErrorFlag( response[0] ) ) return fail(  formatError( hint, "" ) + "\n" );
		logStepElapsed(String.format("safe execute %s ok", hint), startTime );
		return true;
	}
}
