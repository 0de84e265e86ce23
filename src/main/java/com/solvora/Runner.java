/*
 * Runs an external command and waits for it, copying its stdout and stderr on separate Firehose
 * threads while an optional stdin stream feeds it on a third. A null output stream discards that
 * output.
 */
package com.solvora;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Runner
{

    public static void execute(String...commandline) throws IOException
    {
        execute(null, null, null, commandline);
    }

    public static void execute(InputStream stdin, OutputStream stdout, OutputStream stderr, String...commandline) throws IOException
    {
        Process process = Runtime.getRuntime().exec(commandline);
        // The output pumps start first so the child cannot stall on a full pipe while its input is
        // being written.
        Firehose out = new Firehose(process.getInputStream(), stdout, "stdout: " + commandline[0], 512);
        out.start();
        Firehose err = new Firehose(process.getErrorStream(), stderr, "stderr: " + commandline[0], 512);
        err.start();
        OutputStream input = process.getOutputStream();
        if( stdin != null )
        {
            Firehose in = new Firehose(stdin, input, "stdin: " + commandline[0], 512);
            in.start();
            try
            {
                in.join();
            }
            catch(InterruptedException ex)
            {
                ;
            }
        }
        // The child's input is closed even without stdin, so a command that reads input gets
        // end-of-file instead of waiting forever.
        input.close();
        try
        {
            process.waitFor();
        }
        catch(InterruptedException ex)
        {
            ;
        }
        try
        {
            // Joining the pumps after the process exits ensures output still buffered in the pipes
            // is fully copied before execute returns.
            out.join();
        }
        catch(InterruptedException ex)
        {
            ;
        }
        try
        {
            err.join();
        }
        catch(InterruptedException ex)
        {
            ;
        }
    }

    private Runner()
    {
    }

    public static class Firehose extends Thread
    {
        private final InputStream in;
        private final OutputStream out;

        public Firehose(InputStream in, OutputStream out)
        {
            this(in, out, "Firehose", 4096);
        }

        public Firehose(InputStream in, OutputStream out, String name, int bufferSize)
        {
            super(name);
            this.in = in;
            this.out = out;
        }

        @Override
        public void run()
        {
            byte[] buffer = new byte[512];
            try
            {
                int inBuffer;
                // Copies until end of stream; neither stream is closed here, which leaves that to
                // the caller.
                if( out != null )
                {
                    while( (inBuffer=in.read(buffer)) > -1 )
                        out.write(buffer, 0, inBuffer);
                    out.flush();
                }
                else
                    // Drain the stream when there is nowhere to send it.
                    while( (inBuffer=in.read(buffer)) > -1 )
                        ;
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
