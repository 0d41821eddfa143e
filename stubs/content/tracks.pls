[playlist]
File1=track3.mp3
Title1=Track three
Length1=4
File2=stream.mp3
Title2=Live stream
Length2=-1
NumberOfEntries=2
Version=2
