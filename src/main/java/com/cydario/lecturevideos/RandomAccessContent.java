/*
 * Gives one read, write and seek interface over either a local File or an Android content Uri.
 * File instances delegate to a RandomAccessFile and its channel, and the file keeps the pointer.
 * Uri instances open a ParcelFileDescriptor and lazily wrap its descriptor in a FileInputStream or
 * FileOutputStream channel, holding one direction at a time: a read after a write, or the reverse,
 * closes the current channel and opens the other. Because those channels are reopened, the Uri
 * pointer lives in the position field. Every operation loads it into the channel before acting and
 * reads it back afterwards, so seek and getFilePointer need no channel.
 */
package com.cydario.lecturevideos;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class RandomAccessContent
{
    private static final boolean log = false;
    private static final String TAG = "LectureVideos";

    //UriInput and UriOutput: a stream channel over the Uri's descriptor is open for reading or for writing
    private enum Content { File, Uri, UriInput, UriOutput }

    /**
     * Width of one int as ByteBuffer reads and writes it in its default big-endian order, the same
     * layout as RandomAccessFile.readInt and writeInt.
     */
    private static final int intBytes = 4;

    private Content content;

    private RandomAccessFile randomAccessFile = null;//for File

    private ParcelFileDescriptor parcelFileDescriptor = null;//for Uri
    private FileDescriptor fileDescriptor = null;
    private FileChannel fileChannel = null;
    /**
     * Survives channel reopening because it is copied into each new channel before use and read
     * back after it.
     */
    private long position = 0;//for Uri

    private FileInputStream fileInputStream = null;//for Uri
    private FileOutputStream fileOutputStream = null;//for Uri

    /**
     * mode is passed to ContentResolver.openFileDescriptor, for example "r" or "rw". If the
     * resolver returns null the descriptor stays null: length then returns 0, reads throw
     * EOFException and writes do nothing.
     */
    public RandomAccessContent(Context context, Uri uri, String mode) throws Exception
    {
        content = Content.Uri;

        parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, mode);
        if (parcelFileDescriptor != null)
        {
            fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            fileChannel = null;
            position = 0;
        }
    }

    /**
     * mode is a RandomAccessFile mode such as "r" or "rw", and opening failures propagate to the
     * caller. The channel shares its position with the RandomAccessFile, so array calls and
     * ByteBuffer calls advance the same pointer.
     */
    public RandomAccessContent(File file, String mode) throws Exception
    {
        content = Content.File;

        randomAccessFile = new RandomAccessFile(file, mode);
        fileDescriptor = randomAccessFile.getFD();
        fileChannel = randomAccessFile.getChannel();
    }

    /**
     * Null after close, or for a Uri the resolver could not open.
     */
    public FileDescriptor getFD()
    {
        return fileDescriptor;
    }

    public long getFilePointer() throws Exception
    {
        if (content == Content.File)
        {
            return (randomAccessFile != null) ? randomAccessFile.getFilePointer() : 0;
        }
        else
        {
            // Returns the stored pointer, which is 0 after close because close resets it and drops
            // the descriptor.
            return (parcelFileDescriptor != null) ? position : 0;
        }
    }

    public long length() throws Exception
    {
        if (content == Content.File)
        {
            return (randomAccessFile != null) ? randomAccessFile.length() : 0;
        }
        else
        {
            // With no channel yet, an input channel is opened just to get the size, so a following
            // read reuses it. An already open input or output channel is sized as it is.
            if (content == Content.Uri)
            {
                content = Content.UriInput;

                if (fileDescriptor != null)
                {
                    fileInputStream = new FileInputStream(fileDescriptor);
                    fileChannel = fileInputStream.getChannel();
                }
            }

            return (fileChannel != null) ? fileChannel.size() : 0;
        }
    }

    /**
     * For Uri content only the stored pointer moves. It is applied to a channel on the next read
     * or write, so no range check happens here.
     */
    public void seek(long pos) throws Exception
    {
        if (content == Content.File)
        {
            if (randomAccessFile != null) randomAccessFile.seek(pos);
        }
        else
        {
            if (parcelFileDescriptor != null)
            {
                position = pos;
            }
        }
    }

    /**
     * Reads four bytes at the pointer as a big-endian int. Example: bytes 00 00 01 02 give 258 and
     * advance the pointer by 4. A Uri object with an open output channel closes it first and
     * switches to input.
     */
    public int readInt() throws Exception
    {
        if (content == Content.File)//has to be opened by File
        {
            if (randomAccessFile != null) return randomAccessFile.readInt();
        }
        else//has to be opened by Uri
        {
            if (content == Content.UriOutput)
            {
                if (fileChannel != null) fileChannel.close();
                fileChannel = null;
                fileOutputStream = null;

                content = Content.Uri;
            }

            if (content == Content.Uri)
            {
                content = Content.UriInput;

                if (fileDescriptor != null)
                {
                    fileInputStream = new FileInputStream(fileDescriptor);
                    fileChannel = fileInputStream.getChannel();
                }
            }

            if (fileChannel != null)
            {
                fileChannel.position(position);

                ByteBuffer byteBuffer = ByteBuffer.allocate(intBytes);
                byteBuffer.rewind();
                // As RandomAccessFile.readInt, fewer than four bytes left end the content.
                while (byteBuffer.hasRemaining())
                {
                    if (fileChannel.read(byteBuffer) < 0) throw new EOFException();
                }

                // Rewinding to index 0 lets getInt take the four bytes just filled.
                byteBuffer.rewind();
                int readInt = byteBuffer.getInt();
                // Copying the channel position back keeps the stored pointer in step for the next
                // call, which may reopen the channel.
                position = fileChannel.position();

                return readInt;
            }
        }

        // Reached when a File object is closed, or when a Uri object has no descriptor and so no
        // channel.
        throw new EOFException();
    }

    /**
     * Writes the int as four big-endian bytes at the pointer, switching a Uri object from input to
     * output first. It does nothing for a closed File object or for a Uri object without a
     * descriptor.
     */
    public void writeInt(int value) throws Exception
    {
        if (content == Content.File)//has to be opened by File
        {
            if (randomAccessFile != null) randomAccessFile.writeInt(value);
        }
        else//has to be opened by Uri
        {
            if (content == Content.UriInput)
            {
                if (fileChannel != null) fileChannel.close();
                fileChannel = null;
                fileInputStream = null;

                content = Content.Uri;
            }

            if (content == Content.Uri)
            {
                content = Content.UriOutput;

                if (fileDescriptor != null)
                {
                    fileOutputStream = new FileOutputStream(fileDescriptor);
                    fileChannel = fileOutputStream.getChannel();
                }
            }

            if (fileChannel != null)
            {
                fileChannel.position(position);

                ByteBuffer byteBuffer = ByteBuffer.allocate(intBytes);
                byteBuffer.rewind();
                byteBuffer.putInt(value);

                byteBuffer.rewind();
                // The pointer comes from the channel afterwards, so it moves by however many bytes
                // the channel accepted.
                fileChannel.write(byteBuffer);
                position = fileChannel.position();
            }
        }
    }

    /**
     * Performs a single channel read into b from off up to off+len. It may fill fewer than len
     * bytes, and it returns -1 at end of content while the pointer stays put. Example: pointer 10,
     * len 100 and 40 bytes left returns 40 and leaves the pointer at 50.
     */
    public int read(byte[] b, int off, int len) throws Exception
    {
        if (content == Content.File)//has to be opened by File
        {
            if (randomAccessFile != null) return randomAccessFile.read(b, off, len);
        }
        else//has to be opened by Uri
        {
            if (content == Content.UriOutput)
            {
                if (fileChannel != null) fileChannel.close();
                fileChannel = null;
                fileOutputStream = null;

                content = Content.Uri;
            }

            if (content == Content.Uri)
            {
                content = Content.UriInput;

                if (fileDescriptor != null)
                {
                    fileInputStream = new FileInputStream(fileDescriptor);
                    fileChannel = fileInputStream.getChannel();
                }
            }

            if (fileChannel != null)
            {
                fileChannel.position(position);

                ByteBuffer byteBuffer = ByteBuffer.wrap(b, off, len);
                int read = fileChannel.read(byteBuffer);
                position = fileChannel.position();

                return read;
            }
        }

        throw new EOFException();
    }

    /**
     * Writes b from off up to off+len at the pointer through the output channel. The pointer then
     * moves by what the channel accepted.
     */
    public void write(byte[] b, int off, int len) throws Exception
    {
        if (content == Content.File)//has to be opened by File
        {
            if (randomAccessFile != null) randomAccessFile.write(b, off, len);
        }
        else//has to be opened by Uri
        {
            if (content == Content.UriInput)
            {
                if (fileChannel != null) fileChannel.close();
                fileChannel = null;
                fileInputStream = null;

                content = Content.Uri;
            }

            if (content == Content.Uri)
            {
                content = Content.UriOutput;

                if (fileDescriptor != null)
                {
                    fileOutputStream = new FileOutputStream(fileDescriptor);
                    fileChannel = fileOutputStream.getChannel();
                }
            }

            if (fileChannel != null)
            {
                fileChannel.position(position);

                ByteBuffer byteBuffer = ByteBuffer.wrap(b, off, len);
                fileChannel.write(byteBuffer);
                position = fileChannel.position();
            }
        }
    }

    /**
     * Works like the array read but fills dst from its position to its limit. In File mode it uses
     * the RandomAccessFile's channel, so the shared file pointer moves.
     */
    public int read(ByteBuffer dst) throws Exception
    {
        if (content == Content.File)//has to be opened by File
        {
            if (fileChannel != null) return fileChannel.read(dst);
        }
        else//has to be opened by Uri
        {
            if (content == Content.UriOutput)
            {
                if (fileChannel != null) fileChannel.close();
                fileChannel = null;
                fileOutputStream = null;

                content = Content.Uri;
            }

            if (content == Content.Uri)
            {
                content = Content.UriInput;

                if (fileDescriptor != null)
                {
                    fileInputStream = new FileInputStream(fileDescriptor);
                    fileChannel = fileInputStream.getChannel();
                }
            }

            if (fileChannel != null)
            {
                fileChannel.position(position);

                int read = fileChannel.read(dst);
                position = fileChannel.position();

                return read;
            }
        }

        throw new EOFException();
    }

    /**
     * Returns the count written, or 0 when there is nothing to write to, whereas the reads throw
     * in that case.
     */
    public int write(ByteBuffer src) throws Exception
    {
        if (content == Content.File)//has to be opened by File
        {
            if (fileChannel != null) return fileChannel.write(src);
        }
        else//has to be opened by Uri
        {
            if (content == Content.UriInput)
            {
                if (fileChannel != null) fileChannel.close();
                fileChannel = null;
                fileInputStream = null;

                content = Content.Uri;
            }

            if (content == Content.Uri)
            {
                content = Content.UriOutput;

                if (fileDescriptor != null)
                {
                    fileOutputStream = new FileOutputStream(fileDescriptor);
                    fileChannel = fileOutputStream.getChannel();
                }
            }

            if (fileChannel != null)
            {
                fileChannel.position(position);

                int write = fileChannel.write(src);
                position = fileChannel.position();

                return write;
            }
        }

        return 0;
    }

    /**
     * In Uri mode only the ParcelFileDescriptor is closed and the stream channels are dropped.
     * content keeps its last state, so later reads find no descriptor and throw EOFException.
     */
    public void close() throws Exception
    {
        if (content == Content.File)
        {
            if (randomAccessFile != null) randomAccessFile.close();
            randomAccessFile = null;
        }
        else
        {
            if (parcelFileDescriptor != null) parcelFileDescriptor.close();
            parcelFileDescriptor = null;
            fileInputStream = null;
            fileOutputStream = null;
            position = 0;
        }

        fileDescriptor = null;
        fileChannel = null;
    }
}
