/*
 * Downloads a body of known size as 8 MiB byte ranges, fetched by up to four threads into separate
 * part files, then appends the parts onto the output in order. Bodies under 16 MiB, an output
 * longer than the total, or a server that ignores ranges make fetch return false. An existing
 * output prefix counts as progress, so only later bytes are requested. Part files sit in the
 * output path plus ".chunks" and are kept after failures, so a later call resumes from them.
 */
package br.com.prinelin.mobile;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class ContentParallel {
 /**
  * Only totals of at least THRESHOLD are split; every part spans CHUNK bytes except the last,
  * which takes the remainder.
  */
 static final long THRESHOLD=16L*1024*1024;
 static final long CHUNK=8L*1024*1024;
 static final int WORKERS=4;
 /**
  * Maps each transfer's stop flag to its open connections so disconnect can close them from
  * another thread while fetch's workers run.
  */
 static final ConcurrentHashMap<AtomicBoolean,Set<HttpURLConnection>> sockets=new ConcurrentHashMap<>();
 // Thrown when the server ignores the Range header and answers with the whole body.
 static final class Unsupported extends IOException {}
 static final class Part {
  final long start,end;final File file;long have;
  /**
   * Existing bytes are clamped to the part length, so an oversized leftover never counts past its
   * range.
   */
  Part(File parent,long start,long end){this.start=start;this.end=end;this.file=new File(parent,start+"-"+end+".part");have=file.isFile()
   ?Math.min(file.length(),length()):0L;}
  long length(){return end-start+1;}
 }
 static File directory(File output){return new File(output.getPath()+".chunks");}
 /**
  * Ranges are inclusive: a 20 MiB total gives 0..8M-1, 8M..16M-1 and 16M..20M-1.
  */
 static java.util.List<Part> parts(File output,long total){java.util.List<Part> list=new ArrayList<>();
  for(long start=0;start<total;start+=CHUNK)list.add(new Part(directory(output),start,Math.min(total,start+CHUNK)-1));return list;}
 /**
  * Counts the output prefix plus each part's bytes beyond it. With a 20 MiB total, a 10 MiB output
  * and 3 MiB in the second part, that part overlaps the prefix by 2 MiB and adds 1 MiB, giving 11
  * MiB.
  */
 static long cached(File output,long total){long resumed=output.isFile()?output.length():0;if(resumed>total)return 0;
  if(total<THRESHOLD)return Math.min(total,resumed);
  long complete=resumed;
  for(Part part:parts(output,total))complete+=Math.max(0,part.have-Math.max(0,Math.min(part.length(),resumed-part.start)));
  return Math.min(total,complete);}
 static void disconnect(AtomicBoolean stop){Set<HttpURLConnection> active=sockets.get(stop);if(active!=null)for(HttpURLConnection connection:active)connection.disconnect();}
 /**
  * Besides the stop flag, honours abort, which fetch sets after any failure, so sibling tasks quit
  * early.
  */
 static void check(AtomicBoolean stop,AtomicBoolean abort)throws IOException{ContentTransfer.check(stop);if(abort.get())throw new InterruptedIOException(
  "Outra parte do download foi interrompida.");}
 /**
  * The directory is removed only when empty; a failed delete throws rather than leaving stale
  * parts to be resumed.
  */
 static void clean(File output,long total)throws IOException{for(Part part:parts(output,total))if(part.file.exists()&&!part.file.delete())
  throw new IOException("Não foi possível limpar parte já preparada");File directory=directory(output);if(directory.isDirectory()){
   String[] names=directory.list();if(names!=null&&names.length==0&&!directory.delete())throw new IOException("Não foi possível concluir a preparação");}}
 static boolean fetch(URL url,File output,long total,AtomicBoolean stop,ContentTransfer.Progress progress)throws Exception{
  // An output already equal to total counts as finished: leftover parts are removed and full
  // progress is reported.
  if(total<THRESHOLD)return false;long resumed=output.isFile()?output.length():0;if(resumed>total)return false;if(resumed==total){
   clean(output,total);progress.update("download",total,total);return true;}File directory=directory(output);
  if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("Não foi possível preparar o cache do download");
  java.util.List<Part> partitions=parts(output,total);Object gate=new Object();for(Part part:partitions){ContentTransfer.check(stop);
   // Parts ending before the prefix are already in the output; a part file longer than its range
   // is discarded and restarted.
   if(part.end<resumed)continue;if(part.file.isFile()&&part.file.length()>part.length()){if(!part.file.delete())
    throw new IOException("Cache de parte inválido");part.have=0;}long target=Math.max(0,Math.min(part.length(),resumed-part.start));
   // Copies the slice of the output prefix inside this part into its file, so the part holds its
   // range from the start and workers request only later bytes.
   if(part.have<target)try(RandomAccessFile source=new RandomAccessFile(output,"r");
    RandomAccessFile destination=new RandomAccessFile(part.file,"rw")){source.seek(part.start+part.have);
     destination.seek(part.have);byte[] buffer=new byte[128*1024];while(part.have<target){ContentTransfer.check(stop);int read=source.read(buffer,0,
      (int)Math.min(buffer.length,target-part.have));if(read<0)throw new EOFException();destination.write(buffer,0,read);part.have+=read;}
       destination.getFD().sync();}}
  AtomicBoolean abort=new AtomicBoolean();Set<HttpURLConnection> active=Collections.newSetFromMap(new ConcurrentHashMap<>());
  sockets.put(stop,active);ExecutorService pool=Executors.newFixedThreadPool(WORKERS);
  CompletionService<Void> completion=new ExecutorCompletionService<>(pool);int submitted=0;
  // Only incomplete parts reaching the prefix are submitted; submitted tells the loop below how
  // many results to take.
  try{progress.update("download",cached(output,total),total);for(Part part:partitions)if(part.end>=resumed&&part.have<part.length()){
   submitted++;completion.submit(()->{HttpURLConnection connection=null;try{check(stop,abort);long offset=part.have;
    connection=(HttpURLConnection)url.openConnection();connection.setConnectTimeout(20_000);connection.setReadTimeout(30_000);
     connection.setInstanceFollowRedirects(false);connection.setRequestProperty("Accept-Encoding","identity");
      connection.setRequestProperty("Range","bytes="+(part.start+offset)+"-"+part.end);active.add(connection);
       // A 200 carries the whole body; Unsupported passes through the completion loop and makes
       // fetch return false. 408, 429 and 5xx are reported as temporary.
       check(stop,abort);int code=connection.getResponseCode();if(code==200)throw new Unsupported();
        if(code==408||code==429||code>=500)throw new IOException("Servidor temporariamente indisponível ("+code+")");
         // For a fresh second part of a 20 MiB body the header must read "bytes
         // 8388608-16777215/20971520"; any mismatch could misplace bytes.
         String expected="bytes "+(part.start+offset)+"-"+part.end+"/"+total;if(code!=206||
          !expected.equals(connection.getHeaderField("Content-Range")))throw new ContentTransfer.InvalidResponse(
           "O servidor não confirmou a parte solicitada. Seu progresso foi mantido.");
            try(InputStream input=connection.getInputStream();FileOutputStream stream=new FileOutputStream(part.file,offset>0);){
             byte[] buffer=new byte[128*1024];int read;
          while((read=input.read(buffer))!=-1){check(stop,abort);offset+=read;if(offset>part.length())throw new ContentTransfer.InvalidResponse(
           "Tamanho de parte inválido");stream.write(buffer,0,read);progress.received(read);synchronized(gate){part.have=offset;long complete=resumed;
            // part.have is published and the total recomputed as in cached under gate, so
            // concurrent workers report consistent progress.
            for(Part item:partitions)complete+=Math.max(0,item.have-Math.max(0,Math.min(item.length(),resumed-item.start)));
             progress.update("download",Math.min(total,complete),total);}}
              // A stream that ends early leaves the part short, but its synced bytes stay for a
              // resume.
              stream.getFD().sync();}if(part.have!=part.length())throw new EOFException("Conexão interrompida durante o download da parte");
               return null;}finally{if(connection!=null){active.remove(connection);connection.disconnect();}}});}
       // The first failing task's cause is rethrown; finally then stops the rest.
       for(int index=0;index<submitted;index++)try{completion.take().get();}catch(ExecutionException exception){Throwable cause=
         exception.getCause();throw cause instanceof Exception?(Exception)cause:new IOException("Falha ao baixar parte",cause);}
       }catch(Unsupported unsupported){return false;
       }finally{abort.set(true);disconnect(stop);pool.shutdownNow();boolean interrupted=false;while(!pool.isTerminated())try{
        // Waiting continues through interrupts, re-closing sockets each time and restoring the
        // interrupt flag afterwards.
        pool.awaitTermination(200,TimeUnit.MILLISECONDS);}catch(InterruptedException exception){interrupted=true;disconnect(stop);}
         sockets.remove(stop,active);if(interrupted)Thread.currentThread().interrupt();}
  ContentTransfer.check(stop);try(RandomAccessFile destination=new RandomAccessFile(output,"rw")){byte[] buffer=new byte[256*1024];
   // Appends each part after what the output holds: with a 10 MiB output the second part (start 8
   // MiB) is read from offset 2 MiB and the first is skipped. Each part is deleted once appended,
   // so an interruption resumes from the longer output.
   for(Part part:partitions){ContentTransfer.check(stop);long offset=Math.max(0,destination.length()-part.start);if(offset<part.length())try(RandomAccessFile source=
    new RandomAccessFile(part.file,"r")){source.seek(offset);destination.seek(destination.length());
     for(long remaining=part.length()-offset;remaining>0;){ContentTransfer.check(stop);int read=
      source.read(buffer,0,(int)Math.min(buffer.length,remaining));if(read<0)throw new EOFException("Parte incompleta");destination.write(buffer,0,read);
       remaining-=read;progress.update("assemble",destination.length(),total);}destination.getFD().sync();}if(part.file.exists()&&!part.file.delete())
       throw new IOException("Não foi possível limpar parte preparada");}}
  // Size is verified before the chunk directory is removed.
  if(output.length()!=total)throw new IOException("O download está incompleto");clean(output,total);return true;}}
