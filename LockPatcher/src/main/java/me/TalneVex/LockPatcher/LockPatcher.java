package me.TalneVex.LockPatcher;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;

/**
 * Window that waits for the game to release "lock" in the folder from the first argument, moves
 * everything under temp into that folder with backups, extracts zips and rebuilds
 * bin/minecraft.jar with files from bin/patch.
 */
public class LockPatcher extends JFrame implements ActionListener {
    
    private static final long serialVersionUID = 3286162547630216409L;
    public static List<File> files = new ArrayList<File>();
    public static List<File> dirs = new ArrayList<File>();
    private static File backup;
    private static File dir;
    private static boolean lockObtained = false;
    private static int limit = 300;
    
    private static JProgressBar progress;
    private JButton cancel;
    private static JLabel label;
    
    private static Thread countdown;
    private static Thread worker;

    public LockPatcher(){
        super();
        
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setSize(475, 135);

        progress = new JProgressBar();
        progress.setMaximum(100);
        progress.setIndeterminate(true);
        progress.setStringPainted(true);
        cancel = new JButton("Cancel");
        label = new JLabel("Waiting the game to exit...");
        cancel.addActionListener(this);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(progress, GroupLayout.DEFAULT_SIZE, 446, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(label)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cancel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(38, Short.MAX_VALUE)
                .addComponent(progress, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancel)
                    .addComponent(label))
                .addContainerGap())
        );

        setLocationRelativeTo(null);
        setVisible(true);
        setResizable(false);
    }
    
    public static void main(String[] args) {
        new LockPatcher();
        
        // Gives up after the countdown if the game never releases its lock
        countdown = new Thread() {
            @Override
            public void run(){
                // lockObtained turns true once start has the lock, which stops the countdown.
                while(!lockObtained){
                    // One step per second, so the starting 300 allows about five minutes.
                    limit -= 1;
                    if(limit <= 0) {
                        System.exit(0);
                    }
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) { }
                }
            }
        };
        
        // Daemon threads don't hold the process open; the visible window does, and EXIT_ON_CLOSE
        // or Cancel ends both threads with it.
        countdown.setDaemon(true);
        countdown.start();
        
        worker = new Thread() {
            @Override
            public void run(){
                // args[0] must be the game folder; without it start fails and shows the error
                // dialog.
                LockPatcher.start(args);
            }
        };
        
        worker.setDaemon(true);
        worker.start();

    }
    
    /**
     * Runs on a worker thread; every failure not caught further down ends here in an error dialog.
     */
    public static void start(String[] args){
        try {

            final String arg = args[0];
            dir = new File(arg);
            final File patcher = new File(arg, "patcher.jar");
            System.out.println("Patcher: " + patcher.exists());
            patcher.deleteOnExit();
            
            // Deletes patcher.jar again at shutdown in addition to deleteOnExit.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run(){
                    patcher.delete();
                    patcher.deleteOnExit();
                }
            });
            
            // A folder per run, stamped to the millisecond, so runs never overwrite each other's
            // backups.
            backup = new File(dir, "backup" + File.separator + new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss-SSS").format(System.currentTimeMillis()));
            if(!backup.exists()) backup.mkdirs();
            
            File fileLock = new File(dir, "lock");
            final FileChannel channel = new RandomAccessFile(fileLock, "rw").getChannel();

            // Wait until the game releases its lock on the directory
            FileLock lock = channel.tryLock();
            // tryLock returns null while another process holds the lock; polled every 100 ms.
            while (lock == null) {
                lock = channel.tryLock();
                System.out.println("Locked");
                Thread.sleep(100);
            }

            // The lock only signals that the game has exited, so it is dropped at once.
            try {
                lock.release();
                channel.close();
            } catch(Exception ex){}
            
            lockObtained = true;
            
            System.gc(); System.gc();
            Thread.sleep(2000);
            System.gc(); System.gc();
            
            if(!dir.exists()){
                JOptionPane.showMessageDialog(null, "Dir does not exits: " + args[0], "Minecraft Patcher", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            final File temp = new File(dir, "temp");
            
            if(!temp.exists()){
                JOptionPane.showMessageDialog(null, "Temp dir does not exists: " + temp.getAbsolutePath(), "Minecraft Patcher", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            final File path = new File(dir, "bin" + File.separator + "patch");
            
            System.out.println("Temp: " + temp.getAbsolutePath() + ", E: " + temp.exists());
            System.out.println("Path: " + path.getAbsolutePath() + ", E: " + path.exists());
            
            setMessage("Loading files...");
            LockPatcher.buildFileList(temp);
            // buildFileList adds its argument first, so index 0 is the temp folder itself;
            // removing it keeps temp from being mapped onto the game folder.
            dirs.remove(0);
            
            System.out.println("Loaded: " + files.size() + " files and " + dirs.size() + " directories");
            setMessage("Creating directories...");
            String tdir;
            // Start of the temp segment itself, so a "temp" inside a name below it is left alone.
            final int cut = temp.getAbsolutePath().length() - temp.getName().length();
            for(File cdir : dirs){
                if(!cdir.isDirectory()) continue;
                
                // Strip the "temp" path segment to get the target location
                tdir = cdir.getAbsolutePath();
                // The 5 skips the four letters of "temp" plus the separator after it, so
                // "<dir>/temp/bin/x" maps to "<dir>/bin/x".
                cdir = new File(tdir.substring(0, cut) + tdir.substring(cut + 5, tdir.length()));
                
                // Existing target folders are moved into the backup before being recreated; "bin"
                // is excluded so minecraft.jar is not moved aside with it.
                if(cdir.exists() && !cdir.getName().equals("bin")) {
                    setMessage("Creating '" + cdir.getName() + "' folder backup...");
                    LockPatcher.backupFile(cdir);
                }

                System.out.println("Creating dir: " + cdir.getAbsolutePath());
                cdir.mkdirs();
                
            }
            
            setMessage("Moving files...");
            File target;
            for(File copy : files){

                tdir = copy.getAbsolutePath();
                target = new File(tdir.substring(0, cut) + tdir.substring(cut + 5, tdir.length()));
                
                if(target.exists()){
                    setMessage("Creating '" + target.getName() +"' file backup...");
                    LockPatcher.backupFile(target);
                }
                
                setMessage("Moving '" + target.getName() + "' file...");
                LockPatcher.copyFile(copy, target, false);     
                
                System.out.println("Copy: " + copy.getAbsolutePath() + ", To: " + target.getAbsolutePath());
                
                // Matches any name ending in those three letters, not only ".zip".
                if(target.getName().endsWith("zip")){
                    setMessage("Extracting '" + target.getName() + "' file...");
                    System.out.println("Extracting '" + target.getName() + "' file...");
                    
                    try {
                        extract(target);
                        // The archive itself is removed when the JVM exits, leaving only its extracted
                        // contents; one that failed to extract is kept.
                        target.deleteOnExit();
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                
            }
            
            File source = new File(dir, "bin" + File.separator + "minecraft.jar");
            
            // Patches only when minecraft.jar exists and bin/patch has at least one entry.
            if(source.exists() && path.exists() && path.listFiles().length > 0){
                setMessage("Patching minecraft.jar...");
                System.out.println("Patching minecraft.jar");
                
                // The old jar is kept under a millisecond-stamped name so its entries can be read
                // while the new jar is written at the original path.
                File old = new File(dir, "bin" + File.separator + "minecraft.jar_" + System.currentTimeMillis());
                source.renameTo(old);
                source = old;
                
                File output = new File(dir, "bin" + File.separator + "minecraft.jar");
                 
                try {
                    updateZip(source, output, path);
                } catch(IOException ex){
                    // A failed rebuild puts the original jar back before the error is shown.
                    output.delete();
                    source.renameTo(output);
                    throw ex;
                }
                
            }
            
            setMessage("All done!");
            Toolkit.getDefaultToolkit().beep();
            try { Thread.sleep(500); } catch (InterruptedException ex) {}
            Toolkit.getDefaultToolkit().beep();
            System.out.println("Done");

            countdown.interrupt();
            worker.interrupt();
            
        } catch(Exception ex){
            JOptionPane.showMessageDialog(null, "Error [" + ex.getClass().getSimpleName() + "]: " + ex.getMessage(), "Minecraft Patcher", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }
    
    /**
     * Moves file into the timestamped backup folder, keeping its path relative to dir.
     */
    public static void backupFile(File file){

        // Path of file relative to dir without the file name, e.g. "<dir>/bin/x.jar" gives
        // "/bin/", so the backup lands at "<backup>/bin/x.jar".
        String source = file.getAbsolutePath().substring(dir.getAbsolutePath().lastIndexOf(dir.getName()) + dir.getName().length());
        source = source.substring(0, source.length() - file.getName().length());
        File backupF = new File(backup, source + File.separator + file.getName());
        backupF.getParentFile().mkdirs();

        System.out.println("Source: " + source + ", Backup: " + backupF.getAbsolutePath());
        
        // renameTo moves rather than copies. If it fails, a folder only loses its direct children,
        // and a file stays in place to be overwritten.
        if(!file.renameTo(backupF)){
            if(file.isDirectory()){
                for(File child : file.listFiles()){
                    child.delete();
                }
            }
        }
        
    }
    
    /**
     * Extracts source into the folder that holds it.
     */
    private static void extract(File source) throws IOException { 
        ZipFile zipFile = null;
        try{
            File directory = source.getParentFile();
            directory.mkdirs();
            String base = directory.getCanonicalPath() + File.separator;
            zipFile = new ZipFile(source);
            
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File dest = new File(directory.getAbsolutePath(), entry.getName());
                // base ends with a separator, so only entries resolving inside the zip's own
                // folder pass; names like "../x" are skipped.
                if(!dest.getCanonicalPath().startsWith(base)) {
                    System.out.println("Skipping entry outside of '" + directory.getAbsolutePath() + "': " + entry.getName());
                    continue;
                }
                dest.getParentFile().mkdirs();
                
                if(entry.isDirectory()) continue;
                
                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;

                try { 
                    bis = new BufferedInputStream(zipFile.getInputStream(entry));
                    byte[] buffer = new byte[128];
                    int read = 0;
                    fos = new FileOutputStream(dest);
                    bos = new BufferedOutputStream(fos, 128);
                    while ((read = bis.read(buffer, 0, 128)) != -1) {
                        bos.write(buffer, 0, read);
                    }
                    bos.flush();
                    bos.close();
                    bis.close();
                } catch(IOException ex){
                    ex.printStackTrace();
                    throw ex;
                } finally {
                    if(bis != null) try { bis.close(); } catch(Exception ex){}
                    if(fos != null) try { fos.close(); } catch(Exception ex){}
                    if(bos != null) try { bos.close(); } catch(Exception ex){}
                }
            
            }
        } catch (ZipException ex){
            ex.printStackTrace();
            throw ex;
        } catch (IOException ex){
            ex.printStackTrace();
            throw ex;
        } finally {
            if(zipFile != null) try { zipFile.close(); } catch(Exception ex){}
        }
    }
    
    /**
     * Copies source to destination, driving the progress bar from 0 to 100.
     */
    public static boolean copyFile(File source, File destination, boolean move) {
        progress.setIndeterminate(false);
        progress.setValue(0);

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination);

            byte[] buf = new byte[128];
            int len = 0;
            
            int done = 0;
            int total = 0;
            
            while ((len = in.read(buf)) > 0) {
                // done counts whole 128-byte buffers, so the last short read overshoots; Math.min
                // caps it, e.g. a 200-byte file reaches 100 after two reads.
                done += 128;
                total = Math.min((int) ((done / (double) source.length()) * 100), 100);
                progress.setValue(total);
                
                out.write(buf, 0, len);
            }

            out.flush();
            
            // True only when both lengths match.
            return (source.length() == destination.length());
            
        } catch(Exception ex){
            JOptionPane.showMessageDialog(null, "Error [" + ex.getClass().getSimpleName() + "]: " + ex.getMessage(), "Minecraft Patcher", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        } finally {
            try {
                // Runs in finally, so with move set the source is deleted whether or not the copy
                // succeeded.
                if(move) source.delete();
                if(in != null) in.close();
                if(out != null) {
                    out.flush();
                    out.close();
                }
            } catch(Exception ex){ }
        }
        
        return false;

    }
    
    /**
     * Writes output from source's file entries plus every file under insert; a patch file wins
     * over an original entry with the same name. source and output must be different paths.
     */
    public static void updateZip(File source, File output, File insert) throws IOException {
        if(!source.exists()) return;
        
        Map<ZipEntry, InputStream> originals = new HashMap<ZipEntry, InputStream>();
        
        progress.setIndeterminate(false);
        progress.setValue(0);

        int total = 0;
        int done = 0;
        
        setMessage("Loading zip files...");
        ZipFile zipFile = null;
        try {
            
            zipFile = new ZipFile(source);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // done++ is post-increment, so the first entry shows 0%; directory entries still
                // count toward the total.
                total = Math.min((int) ((done++ / (double) zipFile.size()) * 100), 100);
                progress.setValue(total);
                
                // Directory entries are dropped; the new jar holds only file entries.
                if(entry.isDirectory()) continue;
                
                // These streams read from zipFile until the new jar is written, so zipFile is closed
                // only after that.
                originals.put(entry, zipFile.getInputStream(entry));
                
            }
        } catch (ZipException ex){
            ex.printStackTrace();
            if(zipFile != null) try { zipFile.close(); } catch(Exception e){}
            throw ex;
        } catch (IOException ex){
            ex.printStackTrace();
            if(zipFile != null) try { zipFile.close(); } catch(Exception e){}
            throw ex;
        }
        
        Map<ZipEntry, InputStream> replace = new HashMap<ZipEntry, InputStream>();
        
        List<File> fileList = new ArrayList<File>();
        // getAllFiles also returns folders; opening a folder with FileInputStream throws
        // FileNotFoundException, which is caught, so only files end up in replace.
        getAllFiles(insert, fileList);
        for(File file : fileList){
            try {
                String path = file.getAbsolutePath();
                // Entry name is the path below insert, with backslashes turned into the forward
                // slashes zip names use; the +1 skips the separator, so
                // "<dir>/bin/patch/net/a.class" becomes "net/a.class".
                path = path.substring(insert.getAbsolutePath().length() + 1).replace("\\", "/");
                replace.put(new ZipEntry(path), new FileInputStream(file));
            } catch (FileNotFoundException ex){
                ex.printStackTrace();
            }
        }
        
        // Drop original entries that are overridden by patch files
        Iterator<ZipEntry> it = originals.keySet().iterator();
        while (it.hasNext()) {
            // Matched by name because ZipEntry keys compare by identity, so a patch entry never
            // equals an original entry in the map.
            Iterator<ZipEntry> it2 = replace.keySet().iterator();
            ZipEntry next = it.next();
            while (it2.hasNext()){
                if(next.getName().equals(it2.next().getName())){
                    it.remove();
                }
            }
        }
        
        Map<ZipEntry, InputStream> entries = new HashMap<ZipEntry, InputStream>();
        entries.putAll(originals);
        // Overridden names were removed above, so the maps no longer share a name; HashMap order
        // means entries are written in no fixed order.
        entries.putAll(replace);
        originals.clear(); replace.clear();

        progress.setValue(0);
        done = 0;
        total = 0;
        
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(output);
            zos = new ZipOutputStream(fos);
            
            int sizeSet = entries.keySet().size();
            for(ZipEntry entry : entries.keySet()){
                total = Math.min((int) ((done++ / (double) sizeSet) * 100), 100);
                progress.setValue(total);
                
                InputStream fis = entries.get(entry);
                ZipEntry zipEntry = new ZipEntry(entry);
                // The data is compressed anew, so the original's compressed size no longer holds.
                zipEntry.setCompressedSize(-1);
                zos.putNextEntry(zipEntry);
     
                byte[] bytes = new byte[1024];
                int length;
                while((length = fis.read(bytes)) >= 0) {
                    zos.write(bytes, 0, length);
                }
                
                zos.closeEntry();
                fis.close();
            }
            
            zos.close();
            fos.close();
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(zos != null) try { zos.close(); } catch(Exception ex){}
            if(fos != null) try { fos.close(); } catch(Exception ex){}
            for(InputStream in : entries.values()) try { in.close(); } catch(Exception ex){}
            try { zipFile.close(); } catch(Exception ex){}
        }
    }
 
    public static void buildFileList(File directory) {
        dirs.add(directory);
        // Each folder is added before its contents, so dirs lists parents before children.
        for(File file : directory.listFiles()) {
            if(file.isFile()) files.add(file);
            else if(file.isDirectory()){
                buildFileList(file);
            }
        }
    }
    
    /**
     * Unlike buildFileList, files and folders go into one list.
     */
    public static void getAllFiles(File dir, List<File> fileList) {
        File[] children = dir.listFiles();
        for (File file : children) {
            fileList.add(file);
            if (file.isDirectory()){
                getAllFiles(file, fileList);
            } 
        }
    }
    
    private static void setMessage(String message){
        label.setText(message);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == cancel){
            System.exit(0);
        }
    }

}
