import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's data files: the level tables (s), the texts (t.sts), the menu book (m.smi),
 * the placeholder sprites (.sai and .sgs: blank boxes; only the font glyphs and soft key labels
 * carry readable marks) and the placeholder tunes (0.mid, 1.mid).
 * Run: java -Djava.awt.headless=true tools/DataGen.java src/main/resources
 */
public class DataGen {

    static String dir;

    public static void main(String[] args) throws Exception {
        dir = args[0] + "/";
        levels();
        texts();
        menu();
        sprites();
        tunes();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(dir + name)) {
            out.write(data);
        }
    }

    // ---- level tables: the rows of levelCounts, then the per-level tables in loadResources' order

    static void levels() throws IOException {
        String[] lines = {
            "8,7,6,5,3,3,2,2,1,2,0,2,1,3,2,1,0,5,0,0,10,3,3,10",
            "6,4,5,3,6,2,3,4,4,5,6,2,1,7,5,4,2,5,2,2,7,2,3,12",
            "0,0,0,0,0,0,0,4,1,2,2,2,0,2,1,1,0,5,1,0,4,3,3,3",
            "7,6,5,4,6,3,4,4,6,4,3,2,1,6,5,2,2,5,1,4,6,2,3,9",
            "0,0,0,3,5,3,4,2,2,3,3,2,1,4,3,2,0,5,0,2,3,2,3,7",
            "0,4,3,2,2,3,4,1,3,2,2,2,5,2,2,1,0,5,0,1,4,2,3,4",
            "0,0,0,0,0,3,2,2,2,1,3,2,2,2,1,3,0,5,0,0,3,2,3,3",
            "0,0,0,0,0,0,0,0,0,5,3,2,8,2,2,1,3,5,4,1,7,2,3,6",
            "3300,3150,3200,3000,3100,2200,2350,3050,2200,2750,2150,1800,1700,1400,1750,3200,1250,4300,1600,1100,5100,3600,2200,6000",
            "0,0,20,19,18,0,0,0,0,20,18,19,18,0,20,0,19,0,18,18,18,19,20,19",
            "50,60,80,80,100,50,75,100,100,100,100,75,100,100,100,100,50,200,80,50,300,150,200,300",
            "13,1,15,14,15,16,1,15,17,14,13,14,14,16,15,17,13,1,15,13,14,14,15,13",
            "1,1,1,3,2,1,1,1,2,2,3,2,1,3,2,3,2,1,1,3,2,3,3,1",
            "10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10",
            "22,22,15,19,25,22,22,22,22,15,25,19,25,22,15,22,19,22,25,25,25,19,15,19",
            "1,1,1,1,1,1,1,2,2,2,3,2,2,1,2,4,0,5,3,4,10,6,7,10"};
        write("s", (String.join("\r\n", lines) + "\r\n").getBytes("ASCII"));
    }

    // ---- texts: two languages, ids from 0

    static final String[][] TEXTS = {
        // 0-8 menu entries
        {"Continue", "Kontynuuj"}, {"New game", "Nowa gra"}, {"Training", "Trening"}, {"Options", "Opcje"},
        {"Best times", "Najlepsze czasy"}, {"Help", "Pomoc"}, {"About", "O grze"}, {"Exit", "Wyjście"},
        {"Language", "Język"},
        // 9-14 option labels
        {"Volume: ", "Głośność: "}, {"Sound: ", "Dźwięk: "}, {"off", "wył."}, {"on", "wł."},
        {"Web page", "Strona WWW"}, {"max", "maks."},
        // 15-34 menu texts
        {"Reset best times", "Kasuj najlepsze czasy"}, {"Yes", "Tak"},
        {"Flame Run /v\n\nStop the flame car before it reaches the finish!\n\n/a\n/b",
            "Flame Run /v\n\nZatrzymaj samochód z płomieniem, zanim dotrze do mety!\n\n/a\n/b"},
        {"No", "Nie"}, {"Back to menu", "Powrót do menu"}, {"Resume", "Wznów"}, {"Restart", "Od nowa"},
        {"Start a new game? Your saved progress will be lost.", "Zacząć nową grę? Zapisany postęp zostanie utracony."},
        {"Quit the game?", "Zakończyć grę?"}, {"Clear all best times?", "Skasować wszystkie najlepsze czasy?"},
        {"Enable sound?", "Włączyć dźwięk?"}, {"Your time was sent.", "Twój czas został wysłany."},
        {"Your time could not be sent.", "Nie udało się wysłać czasu."}, {"Best times", "Najlepsze czasy"},
        {"Language", "Język"}, {"Pause", "Pauza"}, {"Main menu", "Menu główne"}, {"Options", "Opcje"},
        {"Help", "Pomoc"}, {"OK", "OK"},
        // 35-41 results, level card, start prompt
        {"New best time on ", "Nowy najlepszy czas na etapie "}, {"Place", "Miejsce"}, {"Stage", "Etap"},
        {"Length", "Długość"}, {"Time", "Czas"}, {"Enter your name:", "Wpisz swoje imię:"},
        {"Press any key", "Naciśnij klawisz"},
        // 42
        {"", ""},
        // 43-50 tutorial pages
        {"Stop the car that carries the Olympic flame: hit it with what lies beside the road to drain its bonus time before it reaches the finish.",
            "Zatrzymaj samochód z olimpijskim płomieniem: trafiaj go tym, co leży przy drodze, aby wyczerpać jego czas, zanim dotrze do mety."},
        {"Two escorts ride beside the car and may shield it. Knock them out first to make your hits count.",
            "Obok samochodu jadą dwaj eskortujący, którzy mogą go osłonić. Najpierw ich wyeliminuj."},
        {"Scroll with left and right. The item nearest the centre is selected; hold fire to charge the power bar and release to throw.",
            "Przewijaj w lewo i w prawo. Wybrany jest przedmiot najbliżej środka; przytrzymaj ogień, aby naładować pasek siły, i puść, aby rzucić."},
        {"Some items throw higher and hit the escorts for longer.", "Niektóre przedmioty lecą wyżej i dłużej eliminują eskortę."},
        {"Grab items swing on a lift: release fire when the lift points at the car.",
            "Przedmioty z chwytakiem kołyszą się na wysięgniku: puść ogień, gdy wskazuje samochód."},
        {"Cars drop in from above: stop the bar in its upper half to launch one.",
            "Samochody spadają z góry: zatrzymaj pasek w górnej połowie, aby jeden wypuścić."},
        {"Obstacles on the road catch your items and block them for a while.",
            "Przeszkody na drodze łapią twoje przedmioty i na chwilę je blokują."},
        {"Trucks and bikes come in from the right and cost the most time.",
            "Ciężarówki i motocykle wjeżdżają z prawej i kosztują najwięcej czasu."},
        // 51-54
        {"", ""}, {"Level ", "Etap "}, {"", ""}, {"", ""},
    };

    static final String[][] PLACES = {
        {"Olympia", "Olimpia"}, {"Athens", "Ateny"}, {"Thessaloniki", "Saloniki"}, {"Sofia", "Sofia"},
        {"Bucharest", "Bukareszt"}, {"Budapest", "Budapeszt"}, {"Vienna", "Wiedeń"}, {"Prague", "Praga"},
        {"Kraków", "Kraków"}, {"Warsaw", "Warszawa"}, {"Gdańsk", "Gdańsk"}, {"Berlin", "Berlin"},
        {"Hamburg", "Hamburg"}, {"Copenhagen", "Kopenhaga"}, {"Amsterdam", "Amsterdam"}, {"Brussels", "Bruksela"},
        {"Paris", "Paryż"}, {"Lyon", "Lyon"}, {"Geneva", "Genewa"}, {"Milan", "Mediolan"}, {"Rome", "Rzym"},
        {"Barcelona", "Barcelona"}, {"Madrid", "Madryt"}, {"Lisbon", "Lizbona"}};

    static final String[][] TITLES = {
        {"First Spark", "Pierwsza iskra"}, {"Old Roads", "Stare drogi"}, {"Harbour Run", "Bieg portowy"},
        {"Mountain Pass", "Przełęcz"}, {"Along the Danube", "Wzdłuż Dunaju"}, {"Twin Cities", "Dwa miasta"},
        {"Waltz Street", "Ulica walca"}, {"Hundred Towers", "Sto wież"}, {"Royal Way", "Droga Królewska"},
        {"River Bend", "Zakole rzeki"}, {"Amber Coast", "Bursztynowe wybrzeże"}, {"Open Gate", "Otwarta brama"},
        {"Dockside", "Nabrzeże"}, {"Northern Bridge", "Północny most"}, {"Canal Rings", "Pierścienie kanałów"},
        {"Grand Square", "Wielki plac"}, {"Boulevards", "Bulwary"}, {"Two Rivers", "Dwie rzeki"},
        {"Lakeside", "Nad jeziorem"}, {"Cathedral Road", "Droga katedralna"}, {"Seven Hills", "Siedem wzgórz"},
        {"Sea Breeze", "Morska bryza"}, {"High Plateau", "Wysoki płaskowyż"}, {"Last Mile", "Ostatnia mila"}};

    static final String[][] MORE = {
        // 103-115
        {"", ""},
        {"Press fire to start this level.", "Naciśnij ogień, aby zacząć ten etap."},
        {"", ""}, {"", ""}, {"", ""}, {"", ""},
        {"Send your best time on", "Wysłać najlepszy czas na etapie"},
        {"to the results table?", "do tabeli wyników?"},
        {"Locked: clear this level in a new game first.", "Zablokowany: najpierw ukończ ten etap w nowej grze."},
        {"Press fire to start the level.", "Naciśnij ogień, aby zacząć etap."},
        {"Loading...", "Wczytywanie..."},
        {"Congratulations! You stopped the flame car on every stage.",
            "Gratulacje! Samochód z płomieniem zatrzymany na wszystkich etapach."},
        {"Stop the Olympic car before it reaches the finish.\n\nLeft and right scroll the road. Fire uses the item nearest the centre of the screen: hold it to charge the power bar and release it to throw.\n\nEvery hit drains the car's bonus time; when it runs out the level is cleared. If the car reaches the finish, the level starts again.\n\nThe right soft key pauses the game.",
            "Zatrzymaj olimpijski samochód, zanim dotrze do mety.\n\nLewo i prawo przewijają drogę. Ogień używa przedmiotu najbliżej środka ekranu: przytrzymaj go, aby naładować pasek siły, i puść, aby rzucić.\n\nKażde trafienie zabiera samochodowi czas; gdy się skończy, etap jest zaliczony. Jeśli samochód dojedzie do mety, etap zaczyna się od nowa.\n\nPrawy klawisz funkcyjny wstrzymuje grę."}};

    static void texts() throws IOException {
        List<String[]> all = new ArrayList<>();
        for (String[] t : TEXTS) all.add(t);
        for (String[] t : PLACES) all.add(t);
        for (String[] t : TITLES) all.add(t);
        for (String[] t : MORE) all.add(t);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeUTF("English");
        out.writeUTF("Polski");
        for (int language = 0; language < 2; language++) {
            out.writeShort(all.size());
            for (String[] t : all) out.writeUTF(t[language]);
        }
        write("t.sts", bytes.toByteArray());
    }

    // ---- menu book

    /** Parameters of each instruction id. */
    static final int[] PARAMS = {1, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0};
    // entry code bits
    static final int KEY = 1, FLAG = 2, SELECT = 4, SILENT = 8;
    // soft key labels
    static final int OK = 0, BACK = 2, YES = 3, NO = 5, NONE = 15;
    // key slots
    static final int LSOFT = 0, RSOFT = 1, LEFT = 2, RIGHT = 3, UP = 4, DOWN = 5, FIRE = 6, RUN = 7;

    static class E {
        int code, id, flag = -1;
        List<List<int[]>> slots = new ArrayList<>();

        E(int code, int id) {
            this.code = code;
            this.id = id;
            for (int i = 0; i < 8; i++) slots.add(new ArrayList<>());
        }

        E flag(int f) {
            flag = f;
            code |= FLAG;
            return this;
        }

        E on(int slot, int... action) {
            slots.get(slot).add(action);
            return this;
        }

        /** The same actions on fire and the left soft key. */
        E pick(int[]... actions) {
            for (int[] a : actions) on(FIRE, a).on(LSOFT, a);
            return this;
        }
    }

    static int[] a(int... v) {
        return v;
    }

    static E title(int id) {
        return new E(0, id).on(UP, 4).on(DOWN, 5);
    }

    static E item(int id, int[]... actions) {
        return new E(SELECT, id).pick(actions);
    }

    static Object[] page(int type, int left, int right, E header, E... entries) {
        return new Object[] {type, (left << 4) | right, header, entries};
    }

    static Object[] blank() {
        return page(0, NONE, NONE, new E(SILENT, 0));
    }

    static void menu() throws IOException {
        Object[][] pages = {
            // 0 main menu
            page(0, OK, NONE, new E(SILENT, 0).on(UP, 4).on(DOWN, 5).on(LEFT, 12).on(RIGHT, 12).on(RUN, 24),
                item(0, a(10)).flag(11), item(1, a(9)), item(2, a(26)), item(3, a(0, 1)).flag(3), item(4, a(30)),
                item(5, a(0, 2), a(16, 115, 0)), item(6, a(0, 2), a(16, 10, 1)), item(13, a(36)).flag(12),
                item(7, a(0, 3))),
            // 1 options (held keys repeat)
            page(2, NONE, BACK, title(32).on(RSOFT, 21).on(RSOFT, 0, 0),
                new E(SELECT | KEY, 12).flag(0).pick(a(15)),
                new E(SELECT | KEY, 11).flag(0).on(LEFT, 14).on(RIGHT, 13),
                item(8, a(21), a(0, 4)), item(15, a(21), a(0, 6))),
            // 2 popup (help, about)
            page(4, NONE, BACK, new E(SILENT, 0).on(UP, 18).on(DOWN, 17).on(RSOFT, 0, 0)),
            // 3 exit
            page(0, YES, NO, title(23).on(LSOFT, 27).on(RSOFT, 0, 0), new E(SELECT, 16).on(FIRE, 27),
                new E(SELECT, 18).on(FIRE, 0, 0)),
            // 4 language from the options
            page(0, OK, BACK, title(29).on(RUN, 20).on(RUN, 7, 1).on(RSOFT, 0, 1).on(LEFT, 2)),
            // 5 language at the first start
            page(0, OK, NONE, title(29).on(RUN, 7, -1).on(LEFT, 1)),
            // 6 reset best times
            page(0, YES, NO, title(24).on(LSOFT, 22).on(LSOFT, 0, 1).on(RSOFT, 0, 1),
                new E(SELECT, 16).on(FIRE, 22).on(FIRE, 0, 1), new E(SELECT, 18).on(FIRE, 0, 1)),
            // 7 sound prompt
            page(0, YES, NO, title(25).on(RUN, 25).on(LSOFT, 23, 1).on(RSOFT, 23, 0),
                new E(SELECT, 16).on(FIRE, 23, 1), new E(SELECT, 18).on(FIRE, 23, 0)),
            // 8 pause
            page(0, OK, NONE, title(30).on(RSOFT, 11), item(20, a(11)), item(21, a(31)), item(19, a(32), a(0, 0))),
            blank(), blank(), blank(), blank(), blank(), blank(), blank(), blank(), blank(),
            // 18 new game over a save
            page(0, YES, NO, title(22).on(LSOFT, 31).on(RSOFT, 0, 0), new E(SELECT, 16).on(FIRE, 31),
                new E(SELECT, 18).on(FIRE, 0, 0)),
            blank(), blank(),
            // 21 upload sent, 22 upload failed
            page(0, OK, NONE, new E(0, 26).on(FIRE, 6).on(LSOFT, 6), new E(SELECT, 34).on(RUN, 0, 23)),
            page(0, OK, NONE, new E(0, 27).on(FIRE, 6).on(LSOFT, 6), new E(SELECT, 34).on(RUN, 0, 23)),
            // 23 best times (rows filled by the game), table style, held keys repeat
            page(0x22, OK, BACK, title(28).on(FIRE, 35).on(LSOFT, 35).on(RSOFT, 0, 0).on(LEFT, 3, 0)),
            // 24 upload confirm
            page(0, YES, NO, new E(SILENT, 0).on(RUN, 34).on(LSOFT, 33).on(RSOFT, 0, 23).on(UP, 4).on(DOWN, 5),
                new E(KEY, 14), new E(SELECT, 16).on(FIRE, 33), new E(SELECT, 18).on(FIRE, 0, 23)),
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {'S', 'M', 'I', 1});
        out.writeByte(PARAMS.length);
        for (int p : PARAMS) out.writeByte(p);
        out.writeByte(pages.length);
        for (Object[] p : pages) {
            E[] entries = (E[]) p[3];
            out.writeByte((Integer) p[0]);
            out.writeByte((Integer) p[1]);
            out.writeByte(entries.length + 1);
            writeEntry(out, (E) p[2]);
            for (E e : entries) writeEntry(out, e);
        }
        write("m.smi", bytes.toByteArray());
    }

    static void writeEntry(DataOutputStream out, E e) throws IOException {
        out.writeByte(e.id);
        out.writeByte(e.code);
        if (e.flag >= 0) out.writeByte(e.flag);
        for (List<int[]> slot : e.slots) {
            out.writeByte(slot.size());
            for (int[] action : slot) {
                if (action.length != PARAMS[action[0]] + 1) throw new IllegalStateException("instruction " + action[0]);
                out.writeByte(action[0]);
                for (int i = 1; i < action.length; i++) out.writeShort(action[i]);
            }
        }
    }

    // ---- sprites

    static class Sheet {
        List<int[]> palettes = new ArrayList<>();   // per set: ARGB colours by index
        List<int[]> images = new ArrayList<>();     // w, h, then pixel indices
        List<List<List<int[]>>> tables = new ArrayList<>(); // table -> sequence -> frame {sprite, dx, dy, boxes...}
        String chars = "";

        Sheet(int[]... palettes) {
            for (int[] p : palettes) this.palettes.add(p);
            tables.add(new ArrayList<>());
        }

        int image(int w, int h, int[] pixels) {
            int[] img = new int[w * h + 2];
            img[0] = w;
            img[1] = h;
            System.arraycopy(pixels, 0, img, 2, w * h);
            images.add(img);
            return images.size() - 1;
        }

        /** A filled box with a black border. */
        int box(int w, int h, int colour) {
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? 1 : colour;
            return image(w, h, px);
        }

        /** A sequence of frames all showing one image, with its hot spot and boxes. */
        void seq(int frames, int image, String hotspot, int boxes) {
            int w = images.get(image)[0], h = images.get(image)[1];
            int dx = hotspot.contains("C") ? -w / 2 : 0;
            int dy = hotspot.startsWith("B") ? -h : hotspot.equals("C") ? -h / 2 : 0;
            List<int[]> seq = new ArrayList<>();
            for (int f = 0; f < frames; f++) {
                int[] frame = new int[3 + 4 * boxes];
                frame[0] = image;
                frame[1] = dx;
                frame[2] = dy;
                for (int b = 0; b < boxes; b++) {
                    frame[3 + 4 * b] = dx;
                    frame[4 + 4 * b] = dy;
                    frame[5 + 4 * b] = w;
                    frame[6 + 4 * b] = h;
                }
                seq.add(frame);
            }
            tables.get(tables.size() - 1).add(seq);
        }

        void seq(int frames, int w, int h, String hotspot, int colour) {
            seq(frames, box(w, h, colour), hotspot, 1);
        }

        /** A sequence whose frames grow from h0 to h1 high, one box each. */
        void seq(int frames, int w, int h0, int h1, String hotspot, int colour) {
            List<List<int[]>> table = tables.get(tables.size() - 1);
            List<int[]> grown = new ArrayList<>();
            for (int f = 0; f < frames; f++) {
                seq(1, w, h0 + (h1 - h0) * f / (frames - 1), hotspot, colour);
                grown.add(table.remove(table.size() - 1).get(0));
            }
            table.add(grown);
        }

        void write(String name) throws IOException {
            // .sgs: one cell, one palette per set; every sprite is one image as it is
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[] {'S', 'G', 'S', 1, 0, 0, 0});
            out.writeByte(palettes.size());
            out.writeByte(1);
            for (int s = 0; s < palettes.size(); s++) out.writeByte(s);
            out.write(new byte[3]);
            out.writeByte(palettes.size());
            for (int[] p : palettes) {
                out.writeByte(p.length - 1);
                for (int c : p) {
                    out.writeByte(c >> 16);
                    out.writeByte(c >> 8);
                    out.writeByte(c);
                }
                out.writeByte(p.length - 1);
                for (int c : p) out.writeByte(c >>> 24);
            }
            out.write(new byte[3]);
            if (images.size() > 255) throw new IllegalStateException(name + ": too many images");
            out.writeByte(images.size());
            for (int i = 0; i < images.size(); i++) {
                out.writeByte(0);
                out.writeByte(0);
                out.writeByte(i);
                out.writeByte(0);
            }
            out.write(new byte[3]);
            out.writeByte(images.size());
            for (int[] img : images) {
                out.writeShort(img[0]);
                out.writeShort(img[1]);
                out.writeByte(0);
            }
            for (int[] img : images)
                for (int i = 2; i < img.length; i++) out.writeByte(img[i]);
            DataGen.write(name + ".sgs", bytes.toByteArray());

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeUTF(chars);
            out.writeByte(tables.size());
            for (List<List<int[]>> table : tables) {
                out.writeByte(table.size());
                for (List<int[]> seq : table) {
                    out.writeByte(seq.size());
                    for (int[] frame : seq) {
                        out.writeByte(1);
                        out.writeByte(frame[0]);
                        out.writeShort(frame[1]);
                        out.writeShort(frame[2]);
                        out.writeByte((frame.length - 3) / 4);
                        for (int i = 3; i < frame.length; i++) out.writeShort(frame[i]);
                    }
                }
            }
            DataGen.write(name + ".sai", bytes.toByteArray());
        }
    }

    static final int CLEAR = 0x00000000, BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

    static int[] colours(int... rgb) {
        int[] p = new int[rgb.length + 2];
        p[0] = CLEAR;
        p[1] = BLACK;
        for (int i = 0; i < rgb.length; i++) p[i + 2] = 0xFF000000 | rgb[i];
        return p;
    }

    static final int[] PALETTE = colours(0xD04040, 0xF0A030, 0xF0E060, 0x60C060, 0x4080E0, 0xA060D0, 0xE0E0E0,
        0x806040, 0x40C0C0);

    static void sprites() throws IOException {
        // item sheets: types 0-2, 3-4 and 5-7, four sequences (phases) each. A new flight starts on
        // the frame that its slot last held, up to the lift burst's last, so every flight has as
        // many frames as the lift burst.
        int liftBurst = 6;
        Sheet d0 = new Sheet(PALETTE);
        for (int type = 0; type < 3; type++) {
            d0.seq(1, 24, 32, "BL", 2 + type);
            d0.seq(6, 24, 32, "BL", 2 + type);
            d0.seq(liftBurst, 10, 10, "C", 8);
            d0.seq(4, 18, 18, "C", 3);
        }
        d0.write("d0");
        Sheet d1 = new Sheet(PALETTE);
        for (int type = 0; type < 2; type++) {
            d1.seq(1, 24, 32, "BL", 5 + type);
            d1.seq(6, 24, 32, "BL", 5 + type);
            d1.seq(liftBurst, 12, 12, "C", 8);
            d1.seq(type == 0 ? 4 : liftBurst, 20, 20, "C", 3);
        }
        d1.write("d1");
        Sheet d2 = new Sheet(PALETTE);
        d2.seq(1, 24, 32, "BL", 7);
        d2.seq(6, 24, 32, "BL", 7);
        d2.seq(1, 12, 12, "C", 8);
        d2.seq(4, 32, 24, "TL", 6);
        d2.seq(1, 24, 32, "BL", 9);
        d2.seq(6, 24, 32, "BL", 9);
        d2.seq(1, 12, 12, "C", 8);
        // 7 truck: it lowers its load; the last frame's foot passes the car's top at the lowest point
        d2.seq(4, 48, 30, 90, "TL", 4);
        d2.seq(1, 24, 32, "BL", 10);
        d2.seq(6, 24, 32, "BL", 10);
        d2.seq(4, 24, 24, "TL", 2);
        // 11 braking bike: it drops at its lowest point, so that the foot of its box lies inside the
        // spans of the car and the escorts
        d2.seq(6, 24, 24, "TL", 3);
        for (int[] frame : d2.tables.get(0).get(11)) {
            frame[2] += 75;
            frame[4] += 75;
        }
        d2.write("d2");

        Sheet car = new Sheet(PALETTE);
        car.seq(4, 36, 28, "TL", 6);
        car.seq(4, 36, 28, "TL", 2);
        car.write("b");
        Sheet escorts = new Sheet(PALETTE);
        escorts.seq(4, 26, 30, "TL", 8);
        escorts.seq(4, 26, 30, "TL", 4);
        escorts.seq(4, 26, 30, "TL", 2);
        escorts.seq(4, 26, 30, "TL", 3);
        escorts.seq(1, 26, 30, "TL", 8);
        escorts.seq(4, 30, 40, "TL", 9);
        escorts.seq(6, 30, 40, "TL", 7);
        escorts.write("e");

        Sheet panels = new Sheet(PALETTE);
        for (int type = 0; type < 8; type++) panels.seq(1, 96, 36, "BL", 2 + type);
        panels.write("w");

        Sheet hud = new Sheet(PALETTE);
        hud.seq(5, 40, 14, "TC", 4);     // 0 dodge mark
        hud.seq(4, 14, 14, "BC", 2);     // 1 item blocked
        hud.seq(4, 14, 14, "BC", 3);     // 2 item blocked
        hud.seq(4, 20, 20, "C", 4);      // 3 lift aim
        hud.seq(4, 16, 8, "BL", 5);      // 4 selected item mark, drawn at the foot of the item
        hud.seq(1, 16, 80, "TL", 8);     // 5 power bar (box 0: its inner edge)
        hud.seq(1, 240, 24, "TC", 10);   // 6 top panel
        hud.seq(1, 60, 6, "TL", 2);      // 7 time used
        hud.seq(1, 6, 8, "TL", 7);       // 8 view marker
        hud.seq(1, 6, 8, "TL", 3);       // 9 car marker
        hud.seq(4, 18, 18, "TL", 6);     // 10
        hud.seq(4, 18, 18, "TL", 6);     // 11
        hud.seq(4, 12, 30, "TL", 5);     // 12 start
        hud.seq(4, 12, 30, "TL", 3);     // 13 finish
        hud.seq(1, 14, 76, "TC", 2);     // 14 power fill
        hud.seq(1, 240, 10, "TC", 10);   // 15 top bar
        hud.seq(1, 240, 10, "BC", 10);   // 16 bottom bar
        hud.tables.get(0).get(5).get(0)[3] = 4;
        hud.write("x");

        // track in three colourings
        Sheet track = new Sheet(colours(0x408040, 0x60A060, 0x806040, 0x909090, 0x705030, 0x604020, 0xF8F8F8, 0xF0D040),
            colours(0x907030, 0xB09040, 0x704020, 0x808080, 0x604020, 0x503010, 0xF0F0F0, 0xF08030),
            colours(0xA0B0C0, 0xE0E8F0, 0x607080, 0xA0A0A0, 0x506070, 0x405060, 0xFFFFFF, 0xF0F0A0));
        int front = track.box(96, 30, 2), hill = track.box(120, 50, 3);
        track.seq(1, front, "TL", 1);        // 0
        track.seq(1, hill, "TL", 1);         // 1
        track.seq(1, 10, 10, "TL", 2);       // 2
        track.seq(1, 64, 6, "TL", 4);        // 3 edge
        track.seq(4, 64, 20, "TL", 5);       // 4 road
        track.seq(1, 80, 8, "TL", 6);        // 5-8 ground layers
        track.seq(1, 80, 8, "TL", 7);
        track.seq(1, 80, 8, "TL", 6);
        track.seq(1, 80, 8, "TL", 7);
        track.seq(1, 40, 16, "TL", 8);       // 9-11 clouds
        track.seq(1, 32, 12, "TL", 8);
        track.seq(1, 48, 18, "TL", 8);
        track.seq(1, 24, 24, "TL", 9);       // 12 sun
        for (int i = 13; i <= 17; i++) track.seq(1, hill, "TL", 1);
        for (int i = 18; i <= 20; i++) track.seq(1, front, "TL", 1);
        track.write("m");

        Sheet pieces = new Sheet(PALETTE);
        int[] widths = {20, 30, 40, 24, 36, 50};
        for (int i = 0; i < widths.length; i++) pieces.seq(3, widths[i], 12 + i * 2, "BC", 2 + i);
        pieces.write("a");

        Sheet transition = new Sheet(PALETTE);
        int cleared = transition.box(140, 60, 5), finished = transition.box(140, 60, 2);
        transition.seq(8, cleared, "C", 2);
        transition.seq(2, cleared, "C", 2);
        transition.seq(8, finished, "C", 2);
        transition.seq(2, finished, "C", 2);
        transition.write("n");

        Sheet title = new Sheet(PALETTE);
        title.seq(4, 200, 40, "TC", 3);      // 0 title opening
        title.seq(4, 200, 40, "TC", 4);      // 1 title for the sound prompt
        title.seq(4, 200, 40, "TC", 3);      // 2 title
        title.seq(1, 10, 10, "TC", 2);       // 3
        for (int level = 0; level < 24; level++) title.seq(1, 36, 28, "TC", 2 + level % 9);
        title.seq(4, 48, 24, "TC", 6);       // 28 arrows
        title.seq(1, 10, 10, "TC", 2);       // 29
        title.seq(4, 24, 10, "C", 4);        // 30 popup mark
        for (int i = 31; i <= 33; i++) title.seq(1, 10, 10, "TC", 2);
        title.seq(1, 10, 10, "TL", 4);       // 34 left arrow
        title.seq(1, 10, 10, "TL", 4);       // 35 right arrow
        title.seq(4, 48, 24, "TC", 6);       // 36 arrows
        title.seq(1, 20, 20, "TC", 9);       // 37 lock
        title.write("l");

        Sheet intro = new Sheet(PALETTE);
        intro.seq(6, 160, 80, "C", 5);
        intro.write("ss0");

        fonts();
    }

    static final String CHARS;

    static {
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 127; c++) chars.append(c);
        CHARS = chars + "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";
    }

    /** Glyph image: 2 for the glyph, 1 for its outline, 0 clear. */
    static int[] glyph(String text, Font font, int[] size) {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int w = metrics.stringWidth(text) + 2, h = metrics.getAscent() + metrics.getDescent() + 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(font);
        g.setColor(java.awt.Color.WHITE);
        g.drawString(text, 1, 1 + metrics.getAscent());
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((img.getRGB(x, y) >>> 24) > 128) px[y * w + x] = 2;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int d = 0; d < 9 && px[y * w + x] == 0; d++) {
                    int nx = x + d % 3 - 1, ny = y + d / 3 - 1;
                    if (nx >= 0 && ny >= 0 && nx < w && ny < h && px[ny * w + nx] == 2) px[y * w + x] = 1;
                }
        size[0] = w;
        size[1] = h;
        return px;
    }

    static void fonts() throws IOException {
        // two sets: set 0 the small font (table 0), set 1 the large one (table 1)
        Sheet font = new Sheet(new int[] {CLEAR, BLACK, WHITE}, new int[] {CLEAR, BLACK, 0xFFF0D040});
        font.chars = CHARS;
        int[] size = new int[2];
        for (int table = 0; table < 2; table++) {
            if (table > 0) font.tables.add(new ArrayList<>());
            Font awt = new Font("DejaVu Sans", Font.BOLD, table == 0 ? 10 : 16);
            for (int i = 0; i < CHARS.length(); i++) {
                int[] px = glyph(CHARS.substring(i, i + 1), awt, size);
                List<int[]> glyphs = font.tables.get(table).isEmpty() ? null : font.tables.get(table).get(0);
                if (glyphs == null) {
                    glyphs = new ArrayList<>();
                    font.tables.get(table).add(glyphs);
                }
                int image = font.image(size[0], size[1], px);
                glyphs.add(new int[] {image, 0, 0, 0, 0, size[0], size[1]});
            }
        }
        font.write("f");

        Sheet keys = new Sheet(new int[] {CLEAR, BLACK, WHITE, 0xFF203080});
        Font awt = new Font("DejaVu Sans", Font.BOLD, 10);
        for (String label : new String[] {"OK", "DEL", "BACK", "YES", "MENU", "NO"}) {
            int[] px = glyph(label, awt, size);
            int w = size[0] + 8, h = size[1] + 2;
            int[] boxed = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int inner = (y >= 1 && x >= 4 && y - 1 < size[1] && x - 4 < size[0]) ? px[(y - 1) * size[0] + x - 4] : 0;
                    boxed[y * w + x] = inner == 2 ? 2 : (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? 1 : 3;
                }
            keys.seq(1, keys.image(w, h, boxed), "TL", 1);
        }
        keys.write("s");
    }

    // ---- tunes

    static void tunes() throws IOException {
        tune("0.mid", new int[] {60, 64, 67, 72, 67, 64, 60, 55});
        tune("1.mid", new int[] {57, 57, 64, 64, 62, 60, 59, 57});
    }

    static void tune(String name, int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 96});
            track.write(new byte[] {96, (byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        write(name, bytes.toByteArray());
    }
}
